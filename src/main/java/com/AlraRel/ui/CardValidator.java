/*
 * Checks that the current device's first memory card can take files and reports the outcome to an
 * ICardValidationHandler. validateCard shows a wait dialog and starts a SettingsTask with this
 * object as its callback. settingsSuccessful or settingsFailed then either stores the settings and
 * reports true, or shows a blocking alert whose OK button reports false. isFileOkay reads the
 * stored settings, so it passes files only after a successful validation.
 */
package com.AlraRel.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.WindowManager;

import com.AlraRel.AlraRelApplication;
import com.AlraRel.R;
import com.AlraRel.data.ICardValidationHandler;
import com.lorberia.sdk.ISettingsManager;
import com.lorberia.sdk.data.CardFormat;
import com.lorberia.sdk.data.CardInfo;
import com.lorberia.sdk.data.CardStatus;
import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.impl.WearableSDK;
import com.lorberia.sdk.tasks.ISettingsTaskHandler;
import com.lorberia.sdk.tasks.SettingsTask;

public class CardValidator implements ISettingsTaskHandler
{
    private ICardValidationHandler _handler = null;
    /**
     * Set only when card 0 is mounted and not read-only; isFileOkay treats null as not validated.
     */
    private ISettingsManager _settings = null;
    private Activity _context = null;
    /**
     * The wait dialog shown during validation, or null when none is showing, which stops
     * showWaitDialog from opening a second one.
     */
    private ProgressDialog _waitBox = null;

    /**
     * Both arguments are required, and a null one throws IllegalArgumentException naming it.
     */
    public CardValidator(Activity context, ICardValidationHandler handler)
    {
        if (handler == null){
            throw new IllegalArgumentException("handler");
        }

        if (context == null) {
            throw new IllegalArgumentException("context");
        }
        _context = context;
        _handler = handler;

    }

    /**
     * Starts the settings fetch for the SDK's current device. Any exception while starting, such
     * as having no current device, is reported as a no-card failure.
     */
    public void validateCard(){
        try {
            showWaitDialog();
            Device device = WearableSDK.getInstance().getCurrentDevice();
            SettingsTask task = new SettingsTask(device.getAddress(), device.getPort(), true, this);
            task.execute(device);
        } catch (Exception ex) {
            showNoCardMessage(false);
        }
    }

    @Override
    public void settingsSuccessful(ISettingsManager settings) {
        if(settings == null){
            showNoCardMessage(false);
        } else if(settings.getNumberOfCards() < 1){
            if (settings.getUSBMode())
                showNoCardMessage(true);
            else
                showNoCardMessage(false);
        } else {
            CardInfo card = settings.getCard(0);
            if(card == null){
                if(settings.getUSBMode()){
                    showNoCardMessage(true);
                } else {
                    showNoCardMessage(false);
                }
            } else if (card.getStatus() != CardStatus.CS_Mounted){
                showNotMountedMessage();
            } else if (card.hasReadOnlyFlag() && card.isReadOnly()) {
                showReadOnlyMessage();
            } else {
                _settings = settings;
                hideWaitDialog();
                _handler.cardValidated(true);
            }
        }
    }

    /**
     * Files pass on exFAT and on any format other than FAT16 or FAT32. FAT16 rejects files over
     * 2147483648 bytes and FAT32 rejects files over 4294967294 bytes, showing a message with a
     * rounder suggested size. For example, a 3000000000-byte file passes on FAT32 but is refused
     * on FAT16 with 2000000000 suggested. Without a prior successful validation the result is
     * false and no message is shown.
     */
    public boolean isFileOkay(String fileName, long fileSize) {
        boolean result = true;
        if (_settings == null)
            result = false;
        else {
            CardInfo card = _settings.getCard(0);
            if (card.getFormat() != CardFormat.CF_EXFAT) {
                long notOkaySize = 0;
                long suggestions = 0;
                if (card.getFormat() == CardFormat.CF_FAT16) {
                    notOkaySize = 2147483648L; //  2gb
                    suggestions = 2000000000L; // 2 gigs
                } else if (card.getFormat() == CardFormat.CF_FAT32) {
                    notOkaySize = 4294967294L;     // 4gb
                    suggestions = 4000000000L;    // 4 gigs
                }
                if (notOkaySize != 0) {
                    if (fileSize > notOkaySize) {
                        result = false;
                        // The message's OK button also reports cardValidated(false) to the
                        // handler.
                        showBigFileMessage(fileName, fileSize, suggestions);
                    }
                }
            }
        }
        return result;
    }

    @Override
    public void settingsFailed() {
        showNoCardMessage(false);
    }


    private void showBigFileMessage(String name, long fileSize, long maxSize){
        String message = _context.getResources().getString(R.string.cardBigFile, name, AlraRelApplication.formatSize(fileSize), AlraRelApplication.formatSize(maxSize));
        showMessageBox(android.R.drawable.ic_dialog_alert, R.string.cardBigTitle, message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                _handler.cardValidated(false);
            }
        });

    }
    private void showReadOnlyMessage(){
        showMessageBox(android.R.drawable.ic_dialog_alert, R.string.cardCheckTitle, R.string.cardCheckReadOnly, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(android.content.DialogInterface dialog, int which)
            {
                dialog.dismiss();
                _handler.cardValidated(false);
            }
        });
    }

    private void showNotMountedMessage(){

        showMessageBox(android.R.drawable.ic_dialog_alert, R.string.cardCheckTitle, R.string.cardCheckUnknownFormat, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(android.content.DialogInterface dialog, int which)
            {
                dialog.dismiss();
                _handler.cardValidated(false);
            }
        });
    }

    /**
     * usb chooses between the USB-mode text and the no-card text.
     */
    private void showNoCardMessage(boolean usb){

        showMessageBox(android.R.drawable.ic_dialog_alert, R.string.cardCheckTitle, (usb) ? R.string.cardCheckSDUSB: R.string.cardCheckNoSD, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(android.content.DialogInterface dialog, int which)
            {
                dialog.dismiss();
                _handler.cardValidated(false);
            }
        });
    }

    protected void showMessageBox(int icon, int title, int message, android.content.DialogInterface.OnClickListener listener)
    {
        showMessageBox(icon, title, _context.getResources().getString(message), listener);
    }

    /**
     * Hides the wait dialog first so that the alert is the only dialog showing. The alert cannot
     * be dismissed by back or by an outside touch, so its OK button is the only way to close it;
     * with a null listener, OK just dismisses. If show throws BadTokenException, the exception is
     * only logged, and neither the listener nor the handler is called.
     */
    protected void showMessageBox(int icon, int title, String message, android.content.DialogInterface.OnClickListener listener)
    {
        hideWaitDialog();
        AlertDialog ad = new AlertDialog.Builder(_context).create();
        ad.setCancelable(false);
        ad.setCanceledOnTouchOutside(false);
        ad.setIcon(icon);
        ad.setTitle(_context.getResources().getString(title));
        ad.setMessage(message);
        if (listener == null) {
            ad.setButton(AlertDialog.BUTTON_POSITIVE, _context.getResources().getString(R.string.okay), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        } else
            ad.setButton(AlertDialog.BUTTON_POSITIVE, _context.getResources().getString(R.string.okay), listener);
        try {
            ad.show();
        } catch (WindowManager.BadTokenException ex) {
            Log.e("AlraRel", "CardValidator::showMessageBox() - Bad window handle showing dialog -->" + ex);
        }
    }

    /**
     * Creates the wait dialog only when none exists; a BadTokenException leaves _waitBox null.
     */
    private void showWaitDialog(){
        if(_waitBox == null){
            try {
                _waitBox = ProgressDialog.show(_context, _context.getResources().getString(R.string.pleaseWait), _context.getResources().getString(R.string.pleaseWait), true);
                _waitBox.setCancelable(false);
                _waitBox.setCanceledOnTouchOutside(false);
            } catch (WindowManager.BadTokenException ex) {
                Log.e("AlraRel", "CardValidator::showWaitDialog() - Bad window handle showing dialog -->" + ex);
            }
        }
    }

    /**
     * An IllegalArgumentException from dismiss is logged, and the field is still cleared so that a
     * later showWaitDialog can create a new dialog.
     */
    private void hideWaitDialog(){
        if (_waitBox != null){
            try {
                _waitBox.dismiss();
            } catch (IllegalArgumentException e) {
                Log.e("AlraRel","CardValidator::hideWaitDialog() - Exception closing card validation progress box: " + e.toString());
            }
            _waitBox = null;
        }
    }

}
