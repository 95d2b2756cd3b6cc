package com.AlraRel.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.AlraRel.R;
import com.AlraRel.ui.activities.NetworkPickerActivity;
import com.lorberia.sdk.data.HomeNetworkInfo;
import com.lorberia.sdk.data.WiFiSecurityModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The network picker's list adapter. Lists the scanned
 * networks, strongest first, followed by an "other network" row. While no network is known a
 * "scanning" row takes the networks' place. A tap on a network calls the activity's onSelected with
 * no password (the caller asks for one when the network needs it); a tap on the last row calls
 * onSelectOtherNetwork.
 */
public class NetworkListAdapter extends BaseAdapter
{
	private final NetworkPickerActivity _context;
	private final LayoutInflater _inflater;
	private final ArrayList<HomeNetworkInfo> _networks = new ArrayList<HomeNetworkInfo>();

	public NetworkListAdapter(NetworkPickerActivity context)
	{
		_context = context;
		_inflater = LayoutInflater.from(context);
	}

	/**
	 * Replaces the listed networks with a scan result. Must be called on the UI thread.
	 */
	public void updateNetworks(List<HomeNetworkInfo> networks)
	{
		_networks.clear();

		if (networks != null)
		{
			_networks.addAll(networks);
		}

		// Sorted by the model-aware strength (High, Medium, Low, Unknown); the sort is stable, so
		// networks of equal strength keep the device's order.
		Collections.sort(_networks, new Comparator<HomeNetworkInfo>()
		{
			@Override
			public int compare(HomeNetworkInfo first, HomeNetworkInfo second)
			{
				return first.getSignalStrength().ordinal() - second.getSignalStrength().ordinal();
			}
		});

		notifyDataSetChanged();
	}

	/**
	 * The networks, or the single scanning row, plus the "other network" row.
	 */
	@Override
	public int getCount()
	{
		return (_networks.isEmpty() ? 1 : _networks.size()) + 1;
	}

	/**
	 * @return The network of the row, or null for the scanning and "other network" rows.
	 */
	@Override
	public Object getItem(int position)
	{
		return position < _networks.size() ? _networks.get(position) : null;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		NetworkViewHolder holder;

		if (convertView == null)
		{
			convertView = _inflater.inflate(R.layout.network_adapter_content, parent, false);
			holder = new NetworkViewHolder();
			holder.ssid = (TextView) convertView.findViewById(R.id.ssid);
			holder.wifiImage = (ImageView) convertView.findViewById(R.id.wifiImage);
			holder.checkImage = (ImageView) convertView.findViewById(R.id.checkImage);
			holder.progress = (ProgressBar) convertView.findViewById(R.id.progressBar);
			// The check marks the network the device is connected to.
			holder.checkImage.setImageResource(R.drawable.check);
			convertView.setTag(holder);
		}
		else
		{
			holder = (NetworkViewHolder) convertView.getTag();
		}

		final HomeNetworkInfo network = (HomeNetworkInfo) getItem(position);

		if (network != null)
		{
			holder.ssid.setText(network.getName());
			holder.wifiImage.setImageResource(getSignalImage(network));
			holder.wifiImage.setVisibility(View.VISIBLE);
			holder.checkImage.setVisibility(network.isConnected() ? View.VISIBLE : View.INVISIBLE);
			holder.progress.setVisibility(View.GONE);

			convertView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					_context.onSelected(network, null);
				}
			});
		}
		else if (position == getCount() - 1)
		{
			holder.ssid.setText(R.string.otherNetwork);
			holder.wifiImage.setVisibility(View.INVISIBLE);
			holder.checkImage.setVisibility(View.INVISIBLE);
			holder.progress.setVisibility(View.GONE);

			convertView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					_context.onSelectOtherNetwork();
				}
			});
		}
		else
		{
			// The scanning row is shown while the list is empty and does nothing when tapped.
			holder.ssid.setText(R.string.scanningNetwork);
			holder.wifiImage.setVisibility(View.INVISIBLE);
			holder.checkImage.setVisibility(View.INVISIBLE);
			holder.progress.setVisibility(View.VISIBLE);

			convertView.setOnClickListener(null);
		}

		return convertView;
	}

	/**
	 * One to four bars by strength, with the "_s" variant for a WEP or WPA2 network.
	 */
	private static int getSignalImage(HomeNetworkInfo network)
	{
		boolean secure = network.getSecurity() == WiFiSecurityModel.WFS_WEP || network.getSecurity() == WiFiSecurityModel.WFS_WPA2;

		switch (network.getSignalStrength())
		{
		case HNS_High:
			return secure ? R.drawable.wifi4_s : R.drawable.wifi4;
		case HNS_Medium:
			return secure ? R.drawable.wifi3_s : R.drawable.wifi3;
		case HNS_Low:
			return secure ? R.drawable.wifi2_s : R.drawable.wifi2;
		default:
			return secure ? R.drawable.wifi1_s : R.drawable.wifi1;
		}
	}

	private static class NetworkViewHolder
	{
		TextView ssid;
		ImageView wifiImage;
		ImageView checkImage;
		ProgressBar progress;
	}
}
