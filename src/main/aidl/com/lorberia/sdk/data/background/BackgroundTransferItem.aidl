package com.lorberia.sdk.data.background;

parcelable BackgroundTransferItem;
