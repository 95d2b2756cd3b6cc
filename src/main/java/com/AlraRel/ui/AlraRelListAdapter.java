/*
 * Feeds a device picker list from a SmartDeviceList. Row 0 is a help popup row, then comes an
 * optional greyed row for the last connected device, then one row per filtered device, and finally
 * a searching row. updateAlraRelAPs copies the filtered devices into _resultsCopy and records
 * whether the last device is among them. getCount, getItem and getView all derive positions from
 * that list and that flag, so they must stay in step. Tapping an enabled device row calls the
 * picker activity's onSelected.
 */
package com.AlraRel.ui;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.AlraRel.AlraRelApplication;
import com.AlraRel.IAlraRelApplication;
import com.AlraRel.R;
import com.AlraRel.data.LastDevice;
import com.AlraRel.ui.activities.AlraRelPickerActivity;
import com.lorberia.sdk.IDeviceFilter;
import com.lorberia.sdk.data.CardInfo;
import com.lorberia.sdk.data.CardStatus;
import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.data.SmartDeviceList;
import com.lorberia.sdk.impl.SettingsManager;

import java.util.ArrayList;
import java.util.List;

public class AlraRelListAdapter extends BaseAdapter implements Filterable
{
    /**
     * Filtered snapshot of the current devices: device i sits at row i+1, or at row i+2 when the
     * last-device row is shown.
     */
    private List<Device> _resultsCopy;
    private AlraRelPickerActivity _context;
    private LayoutInflater _inflater;
    /**
     * Most recently inflated searching row; getView replaces it each time it builds that row.
     */
    private View _searchingView = null;
    /**
     * True when the current results already hold the last connected device; row 1 is then given to
     * a device and getItem subtracts only 1.
     */
    private volatile boolean _lastDeviceInResults;
    /**
     * Set at construction; when non-null it supplies the name and MAC for the greyed last-device
     * row.
     */
    private volatile LastDevice _lastDevice;

    /**
     * The adapter starts with no results and the flag false, so before the first update the
     * last-device row shows whenever lastDevice is non-null.
     */
    public AlraRelListAdapter(final AlraRelPickerActivity context, LastDevice lastDevice)
    {
        super();

        _inflater = LayoutInflater.from(context);
        _context = context;
        _resultsCopy = new ArrayList<Device>();
        _lastDevice = lastDevice;
        _lastDeviceInResults = false;
    }

    /**
     * Checks whether the filtered list holds the last device saved in the client settings, which
     * is read fresh there rather than taken from _lastDevice. A device that exposes a MAC is
     * matched by MAC, ignoring case; any other device is matched by exact name. The result is
     * false when no last device is saved or the list is empty.
     */
    private boolean containsLastDevice(SmartDeviceList listToCheck){
        boolean result = false;
        IAlraRelApplication app = (IAlraRelApplication)_context.getApplication();
        LastDevice last = app.getClientSettings().getLastDevice();
        if (last != null){
            // Uses the same application filter as updateAlraRelAPs, so the check covers exactly
            // the devices that will be listed.
            List<Device> newResults = listToCheck.getDeviceResults(true, (IDeviceFilter) app);
            for (Device device: newResults){
                if (device.canGetMAC()) {
                    String mac = device.getMAC();
                    if (mac != null && mac.equalsIgnoreCase(last.getMAC())) {
                        result = true;
                        break;
                    }
                } else if (device.getName().equals(last.getName())){
                        result = true;
                        break;
                }
            }
        }
        return result;
    }
    /**
     * Refreshes the snapshot from a new scan. The copy is rebuilt only when the list reports a
     * change or when the last device has moved into or out of the results, because that move alone
     * shifts every row position. A null list empties the results and clears the flag, which leaves
     * the popup row, the optional last-device row and the searching row.
     */
    public void updateAlraRelAPs(SmartDeviceList smartDeviceList)
    {
        if (smartDeviceList != null) {
            boolean lastDeviceListChanged = false;
            if (_lastDeviceInResults != containsLastDevice(smartDeviceList))
                lastDeviceListChanged = true;
            _lastDeviceInResults = containsLastDevice(smartDeviceList);
            if (smartDeviceList.hasChanged() || lastDeviceListChanged){
                List<Device> newResults = smartDeviceList.getDeviceResults(true, (IDeviceFilter) (IAlraRelApplication) _context.getApplication());
                _resultsCopy.clear();
                _resultsCopy.addAll(newResults);
                notifyDataSetChanged();
            }
        } else {
            _resultsCopy.clear();
            _lastDeviceInResults = false;
            notifyDataSetChanged();
        }
    }

    /**
     * Inflates a new row on every call and never reuses convertView. The row kind comes from the
     * position: 0 is the popup, 1 is the last device when that row is shown, and the final
     * position, or any other position when there are no results, is the searching row. All
     * remaining positions are devices.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent){

        View currentView = null;
        AlraRelViewHolder holder = null;
        // pop up first case
        if (position == 0){
            currentView = _inflater.inflate(R.layout.alrarel_adapter_content_popup, null);
            final ImageButton helpButton =  (ImageButton)currentView.findViewById(R.id.helpButton);
            helpButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View button) {
                    final IAlraRelApplication app = (IAlraRelApplication)_context.getApplication();
                    // Tapping help turns the picker popup setting on before the help dialog opens.
                    app.getClientSettings().setShowDevicePickerPopup(true);
                    _context.showHelpDialog();
                }
            });
            // holder is still null at this point, so the popup row carries no tag and skips the
            // shared background step at the end.
            currentView.setTag(holder);
        } else if (position == 1  && _lastDevice != null && !_lastDeviceInResults) {
            // if this is last device, deal with it separately
            currentView = _inflater.inflate(R.layout.alrarel_adapter_content2, null);
            holder = new AlraRelViewHolder();
            holder.ssid = (TextView) currentView.findViewById(R.id.ssid);
            holder.mac = (TextView) currentView.findViewById(R.id.mac);
            holder.apImage = (ImageView) currentView.findViewById(R.id.apImage);
            holder.checkImage = (ImageView) currentView.findViewById(R.id.checkImage);
            holder.wifiImage = (ImageView) currentView.findViewById(R.id.wifiImage);
            holder.space =  (TextView) currentView.findViewById(R.id.space);
            holder.layout = (RelativeLayout)currentView.findViewById(R.id.lineItem);
            holder.sideLinkWait = (ProgressBar) currentView.findViewById(R.id.progressBar);
            currentView.setTag(holder);
            holder.wifiImage.setVisibility(View.GONE);
            holder.sideLinkWait.setVisibility(View.INVISIBLE);
            holder.checkImage.setVisibility(View.INVISIBLE);

            holder.ssid.setText(_lastDevice.getName());
            holder.ssid.setTextColor(Color.GRAY);
            holder.space.setVisibility(View.GONE);
            holder.mac.setText(R.string.lastConnected);
            holder.mac.setTextColor(Color.GRAY);
            String mac = _lastDevice.getMAC();
            // The greyed icon depends on which device type the saved MAC matches in
            // SettingsManager, with the a02 image as the fallback. If an image fails to load, the
            // view is left with no image.
            if (SettingsManager.isA01(mac)) {
                try {
                    holder.apImage.setImageResource(R.drawable.a01_grey);
                } catch (OutOfMemoryError ex) {
                    holder.apImage.setImageResource(0);
                } catch (Exception ex) {
                    holder.apImage.setImageResource(0);
                }
            } else if (SettingsManager.isA02S(mac)) {
                try {
                    holder.apImage.setImageResource(R.drawable.a02s_grey);
                } catch (OutOfMemoryError ex) {
                    holder.apImage.setImageResource(0);
                } catch (Exception ex) {
                    holder.apImage.setImageResource(0);
                }
            } else if (SettingsManager.isA03S(mac)) {
                try {
                    holder.apImage.setImageResource(R.drawable.a03s_grey);
                } catch (OutOfMemoryError ex) {
                    holder.apImage.setImageResource(0);
                } catch (Exception ex) {
                    holder.apImage.setImageResource(0);
                }
            } else {
                try {
                    holder.apImage.setImageResource(R.drawable.a02_grey);
                } catch (OutOfMemoryError ex) {
                    holder.apImage.setImageResource(0);
                } catch (Exception ex) {
                    holder.apImage.setImageResource(0);
                }
            }
            holder.apImage.setVisibility(View.VISIBLE);

            // This row only shows information, so it has no click listener and is disabled.
            currentView.setOnClickListener(null);
            currentView.setEnabled(false);

        } else {
            currentView = null;
            // The content2 layout is used only for a device row whose device has settings. The
            // last position and rows without a device get the plain layout, and an exception
            // during the lookup also falls back to the plain layout.
            if (_resultsCopy.size() > 0 && position != getCount() - 1) {
                try {
                    Device ap = (Device) getItem(position);
                    if (ap != null && ap.getDeviceSettings() != null) {
                        currentView = _inflater.inflate(R.layout.alrarel_adapter_content2, null);
                    }
                } catch (Exception ex) {}
            }

            if (currentView == null)
                currentView = _inflater.inflate(R.layout.alrarel_adapter_content, null);

            // there is always an "empty" row at the end
            // that we use for the "searching" animation
            holder =  new AlraRelViewHolder();

            holder.ssid = (TextView)currentView.findViewById(R.id.ssid);
            holder.mac = (TextView)currentView.findViewById(R.id.mac);
            holder.apImage = (ImageView)currentView.findViewById(R.id.apImage);
            holder.checkImage = (ImageView) currentView.findViewById(R.id.checkImage);
            holder.wifiImage = (ImageView)currentView.findViewById(R.id.wifiImage);
            holder.layout = (RelativeLayout)currentView.findViewById(R.id.lineItem);
            holder.space = (TextView)currentView.findViewById(R.id.space);
            holder.sideLinkWait = (ProgressBar)currentView.findViewById(R.id.progressBar);
            currentView.setTag(holder);

            if(_resultsCopy.size() > 0){
                Device ap = (Device)getItem(position);
                // A device row is clickable only when it has a device that is not waiting for its
                // home network. The listener looks the device up again by position at click time,
                // so after an update it selects whatever device then sits at that row.
                if (ap != null && !ap.isWaitingForHomeNetwork()) {
                    currentView.setOnClickListener(new View.OnClickListener() {

                        private int pos = position;

                        @Override
                        public void onClick(View v) {

                            Device ap = (Device) getItem(pos);
                            if (ap != null)
                                _context.onSelected(ap, false);
                        }
                    });
                    currentView.setEnabled(true);
                } else {
                    currentView.setOnClickListener(null);
                    currentView.setEnabled(false);
                }
            } else {
                currentView.setOnClickListener(null);
                currentView.setEnabled(false);
            }

            // Example: with two devices and no last-device row, getCount is 4, so position 3 takes
            // this branch. The searching row returns early with its own background, and the holder
            // built above is discarded.
            if (_resultsCopy.size() <= 0 || position == getCount() - 1) {

                _searchingView = _inflater.inflate(R.layout.alrarel_adapter_content_none, null);
                _searchingView.setTag(null);
                ProgressBar bar = (ProgressBar) _searchingView.findViewById(R.id.progressBar);
                RelativeLayout layout = (RelativeLayout)_searchingView.findViewById(R.id.lineItem);

                if (bar.getVisibility() == View.VISIBLE) {
                    bar.setVisibility(View.INVISIBLE);
                    bar.setVisibility(View.VISIBLE);
                }
                if (position % 2 == 0)
                    layout.setBackgroundResource(R.drawable.listselector);
                else
                    layout.setBackgroundResource(R.drawable.listselector_other);

                currentView = _searchingView;
                return _searchingView;
            }

            // Fills a device row. Any exception here, such as a null device, turns the row into a
            // scanning placeholder through the catch below.
            try {
                Device ap = (Device) getItem(position);
                holder.ssid.setText(ap.getName());

                if (ap.canGetMAC()) {
                    holder.mac.setVisibility(View.GONE);
                    String mac = ap.getMAC();
                    // Uses the same device-type test as the last-device row, but picks the
                    // coloured images.
                    if (SettingsManager.isA01(mac)) {
                        try {
                            holder.apImage.setImageResource(R.drawable.a01);
                        } catch (OutOfMemoryError ex) {
                            holder.apImage.setImageResource(0);
                        } catch (Exception ex) {
                            holder.apImage.setImageResource(0);
                        }
                    } else if (SettingsManager.isA02S(mac)) {
                        try {
                            holder.apImage.setImageResource(R.drawable.a02s);
                        } catch (OutOfMemoryError ex) {
                            holder.apImage.setImageResource(0);
                        } catch (Exception ex) {
                            holder.apImage.setImageResource(0);
                        }
                    } else if (SettingsManager.isA03S(mac)) {
                        try {
                            holder.apImage.setImageResource(R.drawable.a03s);
                        } catch (OutOfMemoryError ex) {
                            holder.apImage.setImageResource(0);
                        } catch (Exception ex) {
                            holder.apImage.setImageResource(0);
                        }
                    } else {
                        try {
                            holder.apImage.setImageResource(R.drawable.a02);
                        } catch (OutOfMemoryError ex) {
                            holder.apImage.setImageResource(0);
                        } catch (Exception ex) {
                            holder.apImage.setImageResource(0);
                        }
                    }
                    holder.apImage.setVisibility(View.VISIBLE);
                    if(ap.getDeviceSettings() != null){
                        // Only card 0 is described. A mounted card shows its free and used sizes;
                        // otherwise USB mode takes priority over the status text. When there is no
                        // card, the row shows either the USB text or a no-card text.
                        CardInfo cardStatus = ap.getDeviceSettings().getCard(0);
                        if(cardStatus != null){
                            if(cardStatus.getStatus() == CardStatus.CS_Mounted){
                                holder.space.setText(AlraRelApplication.formatSize(cardStatus.getFree()) + " " + _context.getResources().getString(R.string.deviceSettingsAboutCardFree) + ", " + AlraRelApplication.formatSize(cardStatus.getUsed())+ " " +_context.getResources().getString(R.string.deviceSettingsAboutCardUsed) );
                            } else if(ap.getDeviceSettings().getUSBMode()){
                                holder.space.setText(R.string.cardCheckSDUSBShort);
                            } else {
                                holder.space.setText(resourceIdForStatus(cardStatus.getStatus()));
                            }
                        } else {
                            if (ap.getDeviceSettings().getUSBMode()) {
                                holder.space.setText(R.string.cardCheckSDUSBShort);
                            } else {
                                holder.space.setText(R.string.cardCheckNoSDShort);
                            }
                        }
                    } else {
                        holder.space.setVisibility(View.GONE);
                    }
                } else {
                    // A device without a MAC is still being reached, so only the connecting text
                    // is shown.
                    holder.mac.setVisibility(View.VISIBLE);
                    holder.mac.setText(R.string.connecting);
                    holder.apImage.setVisibility(View.INVISIBLE);
                    holder.space.setVisibility(View.GONE);
                }

                if(ap.isConnected()){
                    holder.checkImage.setVisibility(View.VISIBLE);
                } else {
                    holder.checkImage.setVisibility(View.INVISIBLE);
                }
                // While the device waits for its home network, the spinner replaces the signal
                // icon.
                if (ap.isWaitingForHomeNetwork()) {
                    holder.wifiImage.setVisibility(View.INVISIBLE);
                    holder.sideLinkWait.setVisibility(View.VISIBLE);
                } else {
                    try {
                        holder.wifiImage.setImageResource(getWifiSignalImage(ap));
                    } catch (OutOfMemoryError ex) {
                        holder.wifiImage.setImageResource(0);
                    } catch (Exception ex) {
                        holder.wifiImage.setImageResource(0);
                    }
                    holder.wifiImage.setVisibility(View.VISIBLE);
                    holder.sideLinkWait.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                holder.ssid.setText(R.string.scanning);
                holder.mac.setVisibility(View.GONE);
                holder.space.setVisibility(View.GONE);
                holder.apImage.setVisibility(View.INVISIBLE);
                holder.wifiImage.setVisibility(View.GONE);
                holder.sideLinkWait.setVisibility(View.GONE);
                holder.checkImage.setVisibility(View.INVISIBLE);
            }
        }
        // the popup row has no holder and keeps its own background
        if (holder != null) {
            // Even positions use listselector and odd positions use listselector_other, so
            // neighbouring rows alternate; for example, the last-device row at position 1 gets
            // listselector_other.
            if(position % 2 == 0)
                holder.layout.setBackgroundResource(R.drawable.listselector);
            else
                holder.layout.setBackgroundResource(R.drawable.listselector_other);
        }
        return currentView;
    }

    /**
     * Devices that support a home network get the sidelink icon, or its _s variant when the
     * settings report a security feature whose home network may need a password. For other devices
     * the level picks a band: above -60 gives wifi4, above -70 wifi3, above -85 wifi2, and
     * anything lower wifi1. For example, -72 gives wifi2, or wifi2_s when the access point is
     * secure.
     */
    public int getWifiSignalImage( Device ap){
        int imgRes = 0;
        if (ap.isHomeNetworkSupported()) {
            if(ap.getDeviceSettings() != null && ap.getDeviceSettings().getFeatures().hasSecurity() && ap.getDeviceSettings().getSecurity().homeNetworkMayRequirePassword())
                imgRes = R.drawable.sidelink_s;
            else
                imgRes = R.drawable.sidelink;
        }
        else {
            boolean secure = ap.isAPSecure();
            int level = ap.getLevel();
            if (level > -60)
                imgRes = (secure) ? R.drawable.wifi4_s : R.drawable.wifi4;
            else if (level > -70)
                imgRes = (secure) ? R.drawable.wifi3_s : R.drawable.wifi3;
            else if (level > -85)
                imgRes = (secure) ? R.drawable.wifi2_s : R.drawable.wifi2;
            else
                imgRes = (secure) ? R.drawable.wifi1_s : R.drawable.wifi1;
        }
        return imgRes;
    }

    /**
     * Adds the popup and searching rows to the results, plus the last-device row when one exists
     * and is not among them. Example: two devices and a last device that was not found give 5 rows
     * (popup, last device, two devices, searching). With no results, the last-device row is
     * counted whenever a last device exists.
     */
    @Override
    public int getCount() {
        if (_resultsCopy.size() == 0) {
            return (_lastDevice != null) ? 3: 2;

        } else {
            return (_lastDevice != null && !_lastDeviceInResults) ? _resultsCopy.size() + 3 : _resultsCopy.size() + 2;
        }

    }

    /**
     * Subtracts 2 from the position when the last-device row is shown, otherwise 1. The popup and
     * searching rows fall outside the list, so the lookup throws IndexOutOfBoundsException and
     * null is returned. For example, with two devices and no last-device row, position 3 asks for
     * index 2 and gets null.
     */
    @Override
    public Object getItem(int position) {
        Object result = null;
        try {
            result = (_lastDevice != null && !_lastDeviceInResults) ? _resultsCopy.get(position - 2) : _resultsCopy.get(position - 1);
        } catch (IndexOutOfBoundsException ex) { }
        return result;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;

    }
    @Override
    public Filter getFilter() {
        return null;
    }


    /**
     * Maps a card status to its display string; any status not listed keeps the unknown string.
     */
    private int resourceIdForStatus(CardStatus status){
        int id = R.string.deviceSettingsAboutCardStatusUnknown;

        switch(status){
            case CS_Unsupported:
                id = R.string.deviceSettingsAboutCardStatusUnsupported;
                break;
            case CS_Error:
                id = R.string.deviceSettingsAboutCardStatusError;
                break;
            case CS_FSError:
                id = R.string.deviceSettingsAboutCardStatusFSError;
                break;
            case CS_Mounted:
                id = R.string.deviceSettingsAboutCardStatusMounted;
                break;
            case CS_Unformatted:
                id = R.string.deviceSettingsAboutCardStatusUnformatted;
                break;
        }

        return id;
    }



    /**
     * Holds a device row's child views, which getView looks up once and attaches as the row's tag;
     * getView fills them but does not read the tag back.
     */
    static class AlraRelViewHolder {
        TextView ssid;
        TextView mac;
        ImageView apImage;
        ImageView checkImage;
        ImageView wifiImage;
        TextView space;
        RelativeLayout layout;
        ProgressBar sideLinkWait;
    }
}
