/*
 * Backs up the phone's contacts to a vCard file, restores contacts from such a file, and holds the
 * state a UI needs to browse and select contacts. The constructor checks that the current device's
 * first card is mounted. If it is, an asynchronous task lists the stored backups, sorts them
 * newest first and notifies the handler. doFetchContacts reads local contacts from the contacts
 * provider into groups keyed by a short key, and the selection methods, writeContactsToVCF and the
 * duplicate check in doContactRestore all work from those groups. The full state can be written to
 * a Parcel, but the load handler is not kept.
 */
package com.lorberia.sdk.contacts;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Contacts.Photo;
import android.util.Log;
import android.util.LongSparseArray;

import com.lorberia.sdk.ISettingsManager;
import com.lorberia.sdk.contacts.vcard.VCardComposer;
import com.lorberia.sdk.contacts.vcard.VCardEntry;
import com.lorberia.sdk.contacts.vcard.VCardEntryCommitter;
import com.lorberia.sdk.contacts.vcard.VCardEntryConstructor;
import com.lorberia.sdk.contacts.vcard.VCardEntryHandler;
import com.lorberia.sdk.contacts.vcard.VCardParser;
import com.lorberia.sdk.contacts.vcard.VCardParser_V21;
import com.lorberia.sdk.contacts.vcard.VCardParser_V30;
import com.lorberia.sdk.contacts.vcard.exception.VCardVersionException;
import com.lorberia.sdk.data.CardInfo;
import com.lorberia.sdk.data.CardStatus;
import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.impl.WearableSDK;
import com.lorberia.sdk.tasks.ContactBackupListTask;
import com.lorberia.sdk.tasks.IContactBackupListTaskHandler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ContactManager implements Parcelable {

    /**
     * Null until the listing task succeeds, and set back to null when the listing fails. It is
     * sorted newest first, so index 0 is the most recent backup.
     */
    private ArrayList<ContactBackup> _backups = null;

    /**
     * Restore counters, reset at the start of each doContactRestore. Total counts every parsed
     * entry, skipped counts entries judged to be duplicates, and restored counts entries the
     * committer accepted. Total can exceed skipped plus restored when the committer returns false.
     */
    private int _restoreTotal = 0;
    private int _restoreSkipped = 0;
    private int _restoreRestored = 0;
    /**
     * Set before each parser attempt and passed to getFormattedAddress in compareAddress, so local
     * addresses are compared against the formatting of the parser in use. It is not written to the
     * Parcel.
     */
    private int _restoreCardType = 0;

    private String _contactsName;
    /**
     * Set by vcfFileName when a backup file name is generated, so saveLastBackupDate does nothing
     * until a backup has been started.
     */
    private Date _lastBackupDate = null;
    /**
     * Notified when the backup listing finishes. It is null after unparcelling, so a restored
     * instance never calls back.
     */
    private IContactBackupsLoadedHandler _handler;
    /**
     * Contact groups keyed by Contact.getKey(). Null while a fetch runs and after a cancelled
     * fetch.
     */
    private HashMap<String, ArrayList<Contact>> _contactData;
    /**
     * One entry per key of _contactData, sorted ascending by sortContactData.
     */
    private ArrayList<String> _contactKeys;

    /**
     * False while a listing is in flight and true once it finishes, whether it succeeded or
     * failed.
     */
    private boolean _hasLastBackupInfo;

    /**
     * Kept in a field so the entry handler, which runs inside parse, can cancel the active parser.
     */
    private VCardParser _parser = null;

    /**
     * Rejects a null or empty name with IllegalArgumentException, then starts the asynchronous
     * backup listing. Backups are therefore not available when the constructor returns; callers
     * wait for contactBackupsLoaded.
     */
    public ContactManager(IContactBackupsLoadedHandler handler,
            String contactsName) {

        if (contactsName == null || contactsName.length() == 0)
            throw new IllegalArgumentException("contactsName");

        _hasLastBackupInfo = false;
        _contactsName = contactsName;
        _handler = handler;

        doLoadBackups();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeInt(_hasLastBackupInfo ? 1 : 0);
        dest.writeString(_contactsName);
        dest.writeTypedList(_backups);
        dest.writeInt(_restoreTotal);
        dest.writeInt(_restoreSkipped);
        dest.writeInt(_restoreRestored);

        dest.writeMap(_contactData);
        dest.writeStringList(_contactKeys);

        if (_lastBackupDate != null)
            dest.writeLong(_lastBackupDate.getTime());
        else
            dest.writeLong(-1);
    }

    public static final Parcelable.Creator<ContactManager> CREATOR = new Parcelable.Creator<ContactManager>() {
        public ContactManager createFromParcel(Parcel in) {
            return new ContactManager(in);
        }

        public ContactManager[] newArray(int size) {
            return new ContactManager[size];
        }
    };

    /**
     * Unlike the public constructor, this starts no backup listing and leaves the handler null.
     */
    public ContactManager(Parcel in) {
        readFromParcel(in);
    }

    private void readFromParcel(Parcel in) {

        _handler = null;
        // Each read mirrors the matching write in writeToParcel. Reordering either method corrupts
        // every later field.
        _hasLastBackupInfo = (in.readInt() == 1);
        _contactsName = in.readString();
        _backups = new ArrayList<ContactBackup>();
        in.readTypedList(_backups, ContactBackup.CREATOR);
        _restoreTotal = in.readInt();
        _restoreSkipped = in.readInt();
        _restoreRestored = in.readInt();

        // Contact's class loader lets the Contact objects inside the map's lists be unmarshalled.
        _contactData = in.readHashMap(Contact.class.getClassLoader());
        _contactKeys = in.createStringArrayList();

        long time = in.readLong();

        // -1 is the marker writeToParcel uses for a missing date.
        if (time == -1)
            _lastBackupDate = null;
        else
            _lastBackupDate = new Date(time);
    }

    /**
     * These three return the counts from the latest doContactRestore, or the unparcelled values.
     */
    public int getRestoredTotal() {
        return (_restoreTotal);
    }

    public int getRestoredSkipped() {
        return (_restoreSkipped);
    }

    public int getRestoredRestored() {
        return (_restoreRestored);
    }

    /*
     * Gets if the device supports the manipulation of contacts
     */
    public boolean getSupportsContacts() {

        // True only when every link exists: a current device, its settings manager, card 0, and a
        // CS_Mounted status. Any missing link gives false. saveLastBackupDate and
        // getLastBackupInfo walk the same chain.
        boolean result = false;

        Device device = WearableSDK.getInstance().getCurrentDevice();

        if (device != null) {
            ISettingsManager mgr = device.getDeviceSettings();

            if (mgr != null) {

                CardInfo card = mgr.getCard(0);

                if (card != null) {
                    if (card.getStatus() == CardStatus.CS_Mounted)
                        result = true;
                }
            }
        }

        return (result);
    }

    /*
     * Saves the last backup date
     */
    public void saveLastBackupDate() {

        /* No backup file has been written yet */
        if (_lastBackupDate == null)
            return;

        // Stores the date keyed by the device's MAC address and the card serial in the SDK
        // database. It silently skips when the card is not mounted. Call it after
        // writeContactsToVCF, which is where the date is set.
        Device device = WearableSDK.getInstance().getCurrentDevice();

        if (device != null) {
            ISettingsManager mgr = device.getDeviceSettings();

            if (mgr != null) {

                CardInfo card = mgr.getCard(0);

                if (card != null) {
                    if (card.getStatus() == CardStatus.CS_Mounted) {

                        LastContactBackup last = new LastContactBackup(
                                mgr.getMACAddress(), card.getSerial(),
                                _lastBackupDate);

                        WearableSDK.getInstance().getDB()
                                .setLastContactBackup(last);
                    }
                }
            }
        }
    }

    /**
     * Only says the listing finished, not that it found anything. Use hasAtLeastOneBackup for
     * that.
     */
    public boolean hasLastBackupInfo() {
        return (_hasLastBackupInfo);
    }

    public boolean hasAtLeastOneBackup() {
        // Needs the listing to have finished and to have returned a non-empty list.
        return (_hasLastBackupInfo && _backups != null && _backups.size() > 0);
    }

    /*
     * Returns most recent backup
     */
    public ContactBackup getMostRecentContactBackup() {

        // Index 0 is the newest because doLoadBackups sorts in descending date order. Returns null
        // when there is no list or the list is empty.
        ContactBackup result = null;

        if (_backups != null && _backups.size() != 0)
            result = _backups.get(0);

        return result;
    }

    /*
     * Returns the list of contact backups
     */
    public ArrayList<ContactBackup> getContactBackups() {
        // Returns the internal list itself, which may be null, so changes the caller makes are
        // seen here.
        return (_backups);
    }

    /*
     * Gets the last backup info for the current device, if present, and formats
     * as string.
     */
    public String getLastBackupInfo() {

        // Looks up the database record for this device and card pair and returns "date|time", with
        // a four-digit year in the date part. Returns null when there is no device, the card is
        // not mounted, or no backup was recorded.
        String result = null;

        Device device = WearableSDK.getInstance().getCurrentDevice();

        if (device != null) {
            ISettingsManager mgr = device.getDeviceSettings();

            if (mgr != null) {

                CardInfo card = mgr.getCard(0);

                if (card != null) {
                    if (card.getStatus() == CardStatus.CS_Mounted) {
                        LastContactBackup last = WearableSDK
                                .getInstance().getDB()
                                .getLastContactBackupFor(mgr.getMACAddress(),
                                        card.getSerial());

                        if (last != null) {
                            String dateStr = getShortDateString(last
                                    .getBackupDate());
                            String timeStr = getShortTimeString(last
                                    .getBackupDate());
                            result = String.format("%s|%s", dateStr, timeStr);
                        }
                    }
                }
            }
        }

        return (result);
    }

/*
 * Formats the short date
 */         
    private String getShortDateString(Date inDate) {

    // Formats with the locale's short date style, then overwrites the span of the year field with
    // the full year. For example, a pattern whose two-digit year sits at indices 6 to 8 gets four
    // digits there instead.
    StringBuffer buffer = new StringBuffer();
  
    // The Calendar is used only to get the full year, using the default time zone just as the
    // formatter does.
    Calendar date = new GregorianCalendar();
    date.setTime( inDate );
  
    //use a short string format for the date
    DateFormat dateFormat = DateFormat.getDateInstance( DateFormat.SHORT, Locale.getDefault() );
    // During format, the FieldPosition receives the begin and end indices of the year, which the
    // replace call below uses.
    FieldPosition yearPosition = new FieldPosition( DateFormat.YEAR_FIELD );
    StringBuffer format = dateFormat.format( inDate.getTime(), buffer, yearPosition );
  
    //some countries show the full year, US shows 2 digit year, this will make sure that it is 4 digit year
    format.replace( yearPosition.getBeginIndex(), yearPosition.getEndIndex(), String.valueOf( date.get( Calendar.YEAR ) ) );
  
    return format.toString();
 }   

/**
 * Uses the locale's short time style. Callers join this result with the date using "|".
 */
private String getShortTimeString(Date inDate) {
 
  //use a short string format for the time
  DateFormat dateFormat = DateFormat.getTimeInstance( DateFormat.SHORT, Locale.getDefault() );
  return dateFormat.format( inDate );
 }  

    /*
     * Reloads the current contact backup information. May cause a delay since
     * asynch.
     */
    private void doLoadBackups() {

        // Runs only when a mounted card is present. Otherwise the flag and list keep their
        // previous values (false and null right after the constructor), and the handler is never
        // called.
        if (getSupportsContacts()) {

            /*
             * Clear, if present
             */
            _hasLastBackupInfo = false;
            // Clearing first makes hasAtLeastOneBackup return false until a callback arrives.
            _backups = null;

            ContactBackupListTask task = new ContactBackupListTask(
                    new IContactBackupListTaskHandler() {

                        @Override
                        public void contactBackupListSuccessful(
                                ArrayList<ContactBackup> result) {

                            // The callbacks set the fields first and notify afterwards, so the
                            // handler sees the final state.
                            _hasLastBackupInfo = true;

                            // compareTo is negated so the newest backup comes first, which
                            // getMostRecentContactBackup relies on.
                            Collections.sort(result,
                                    new Comparator<ContactBackup>() {

                                        @Override
                                        public int compare(ContactBackup lhs,
                                                ContactBackup rhs) {
                                            return (lhs.getBackupDate().compareTo(
                                                    rhs.getBackupDate()) * -1);
                                        }
                                    });

                            _backups = result;

                            if (_handler != null)
                                _handler.contactBackupsLoaded();
                        }

                        @Override
                        public void contactBackupListFailed() {

                            // The flag is set even on failure so callers waiting on it can stop;
                            // the list stays null.
                            _hasLastBackupInfo = true;
                            _backups = null;

                            if (_handler != null)
                                _handler.contactBackupsLoaded();
                        }
                    }, _contactsName);

            Device device = WearableSDK.getInstance().getCurrentDevice();

            // The task runs only if a device is still current at this point.
            if (device != null)
                task.execute(device);
        }
    }

    /*
     * Performs a restore of contacts from the given file, reporting progress to
     * the handler. Blocking, must be on a background thread.
     */
    public boolean doContactRestore(final Context context, File vcfFile,
            final IContactProgressHandler handler) {

        // Blocking. It resets the counters and runs doFetchContacts with the same handler so
        // duplicate detection sees current local contacts, then parses the file. If that fetch is
        // cancelled, _contactData stays null, no entry finds a name match, and every entry is
        // restored. Returns false when either parser attempt throws.
        boolean result = true;

        _restoreTotal = 0;
        _restoreSkipped = 0;
        _restoreRestored = 0;

        /* Force a fetch of local contacts, blocking */
        doFetchContacts(context, handler);

        /* Setup V Handler for contact conversion */
        VCardEntryHandler vHandler = new VCardEntryHandler() {

            /**
             * The Commit class, for taking actions on the VCard list coming in.
             */
            private VCardEntryCommitter _commit;

            @Override
            public void onStart() {
                _commit = new VCardEntryCommitter(context.getContentResolver());
                _commit.onStart();
            }

            @Override
            public boolean onEntryCreated(VCardEntry entry) {

                // Counted before filtering, so total includes skipped entries.
                _restoreTotal++;

                /*
                 * Consolidate all the info we've gotten
                 */
                entry.consolidateFields();

                /*
                 * Check and see if we should restore this contact
                 */
                if (shouldRestoreContact(entry, context)) {

                    Log.d("WearableSDK",
                            "------->" + entry.getDisplayName());

                    // An entry counts as restored only when the committer reports success.
                    if (_commit.onEntryCreated(entry))
                        _restoreRestored++;

                } else {
                    _restoreSkipped++;
                }

                /* Phase 2 is the restore phase */
                handler.reportContactProgress(
                        2, _restoreTotal,
                        _restoreTotal);

                // The progress call above passes the running total as both progress and maximum,
                // since the entry count is not known until the file ends. On cancel, only the
                // parser is stopped; this method still returns true for the current entry.
                if (!handler.shouldContinue()) {
                    if (_parser != null)
                        _parser.cancel();
                }

                return true;
            }

            @Override
            public void onEnd() {
               // Lets the committer finish with the entries it has received.
               _commit.onEnd();
            }

        };

        FileInputStream fs = null;

        try {

            // The vCard 3.0 parser is tried first. A VCardVersionException sends control to the
            // first catch below, which retries with the 2.1 parser.
            fs = new FileInputStream(vcfFile);

            _parser = new VCardParser_V30();
            /* vCard 3.0 card type, used when formatting postal addresses */
            _restoreCardType = -1073741823;

            /* Setup the parser */
            VCardEntryConstructor cx = new VCardEntryConstructor();
            // The constructor turns parsed properties into VCardEntry objects and passes each to
            // vHandler.onEntryCreated.
            cx.addEntryHandler(vHandler);

            _parser.addInterpreter(cx);

            _parser.parse(fs);

            // Closed here only on success; each catch closes the stream on its own path.
            fs.close();
        } catch (VCardVersionException e1) {

            try {

                // fs was opened before parse could throw a version error, so it is set here. It is
                // closed before the file is reopened for the second attempt.
                fs.close();

                /* We'll try the 2.1 parser */
                FileInputStream retryStream = new FileInputStream(vcfFile);

                // The counters are not reset before this retry.
                _parser = new VCardParser_V21();
                /* vCard 2.1 card type, used when formatting postal addresses */
                _restoreCardType = -1073741824;

                VCardEntryConstructor cx = new VCardEntryConstructor();
                cx.addEntryHandler(vHandler);

                // The finally block closes the retry stream even when the 2.1 parse throws.
                try {
                    _parser.addInterpreter(cx);
                    _parser.parse(retryStream);
                } finally {
                    retryStream.close();
                }

            } catch (Exception ex) {
                Log.d("WearableSDK",
                        "Exception " + ex);
                ex.printStackTrace();

                // Any failure in the retry, including a second version error, makes the restore
                // report false.
                result = false;
            }

        } catch (Exception ex) {
            // Handles every other failure from the first attempt, such as a missing file. fs is
            // null when the open itself failed.
            Log.d("WearableSDK", "Exception " + ex);
            if (fs != null) {
                try {
                    fs.close();
                } catch (IOException closeEx) {
                    // Nothing more to do
                }
            }
            ex.printStackTrace();

            result = false;
        }

        return (result);
    }

    /* Returns true if every entry email has a local email of the same type and address */
    private boolean compareEmail(List<VCardEntry.EmailData> email,
            List<String> emailAddresses, List<Integer> emailTypes) {

        // One-directional check: every email in the vCard entry must exist locally with the same
        // type and address, and extra local emails are ignored. If both lists are null the result
        // is true; if only one is null it is false. Example: entry {home a}, local {home a, work
        // b} gives true; entry {work c} with the same local list gives false.
        boolean result = false;

        if (email == null && emailAddresses == null)
            result = true;
        else if (email != null && emailAddresses != null) {

            result = true;

            for (VCardEntry.EmailData ed : email) {

                boolean foundEd = false;

                // No break on a match; the full local list is scanned for each entry email.
                for (int i = 0; i < emailAddresses.size(); i++)
                    if (emailTypes.get(i) == ed.getType()
                            && emailAddresses.get(i).equals(ed.getAddress()))
                        foundEd = true;

                if (!foundEd) {
                    result = false;
                    break;
                }
            }
        }

        return (result);
    }

    private boolean comparePhone(List<VCardEntry.PhoneData> phone,
            List<String> phoneNumbers, List<Integer> phoneTypes) {

        // The same subset rule as compareEmail, applied to phone number and type.
        boolean result = false;

        if (phone == null && phoneNumbers == null)
            result = true;
        else if (phone != null && phoneNumbers != null) {

            result = true;

            for (VCardEntry.PhoneData ph : phone) {

                boolean foundPh = false;

                for (int i = 0; i < phoneNumbers.size(); i++)
                    if (phoneTypes.get(i) == ph.getType()
                            && phoneNumbers.get(i).equals(ph.getNumber()))
                        foundPh = true;

                if (!foundPh) {
                    result = false;
                    break;
                }
            }
        }

        return (result);
    }

    private boolean compareAddress(List<VCardEntry.PostalData> postal,
            List<String> addresses, List<Integer> addressTypes) {

        // Like the other two checks, except the last branch: when local addresses exist but the
        // entry has none, this returns true, whereas compareEmail and comparePhone return false.
        // Local none with entry addresses gives false.
        boolean result = false;

        if (postal == null && addresses == null)
            result = true;

        else if (addresses == null)
            result = false;

        else if (postal != null) {

            result = true;

            for (VCardEntry.PostalData ph : postal) {

                boolean foundPh = false;

                for (int i = 0; i < addresses.size(); i++) {
                    // Entry addresses are formatted with _restoreCardType, so the result depends
                    // on which parser is running.
                    if (addressTypes.get(i) == ph.getType()
                            && addresses.get(i).equals(
                                    ph.getFormattedAddress(_restoreCardType)))
                        foundPh = true;
                }

                if (!foundPh) {
                    result = false;
                    break;
                }
            }
        }

        else
            result = true;

        return (result);
    }

    /*
     * Returns true if the current contact should be restored, false if we
     * should skip it.
     */
    private boolean shouldRestoreContact(VCardEntry entry, Context context) {

        // Defaults to restoring when no local contact shares the display name. For each contact
        // with the same name, it loads that contact's postal, email and phone rows, compares them
        // with the entry, and skips the entry if any candidate matches on all three. An exception
        // while doing so also skips the entry.
        boolean result = true;

        String displayName = entry.getDisplayName();

        List<Contact> cx = hasContactWithDisplayName(displayName);

        if (cx != null) {

            try {

                for (Contact c : cx) {

                    ArrayList<String> address = new ArrayList<String>();
                    ArrayList<Integer> addressTypes = new ArrayList<Integer>();
                    ArrayList<String> emails = new ArrayList<String>();
                    ArrayList<Integer> emailTypes = new ArrayList<Integer>();
                    ArrayList<String> phone = new ArrayList<String>();
                    ArrayList<Integer> phoneTypes = new ArrayList<Integer>();
                    // getContactID is the raw contact ID, the RAW_CONTACT_ID of the three queries
                    // below.
                    String id = "" + c.getContactID();

                    // Each query is filtered by RAW_CONTACT_ID using the id string as its
                    // argument.
                    Cursor cursor = context
                            .getContentResolver()
                            .query(StructuredPostal.CONTENT_URI,
                                    new String[] { StructuredPostal.DATA,
                                            StructuredPostal.TYPE },
                                    StructuredPostal.RAW_CONTACT_ID + " = ?",
                                    new String[] { id }, null);

                    while (cursor.moveToNext()) {
                        int type = cursor.getInt(cursor
                                .getColumnIndex(StructuredPostal.TYPE));

                        addressTypes.add(type);
                        address.add(cursor.getString(cursor
                                .getColumnIndex(StructuredPostal.DATA)));
                    }

                    // Each cursor is closed before the variable is reused for the next query.
                    cursor.close();

                    cursor = context
                            .getContentResolver()
                            .query(Email.CONTENT_URI,
                                    new String[] { Email.DATA, Email.TYPE },
                                    Email.RAW_CONTACT_ID + " = ?",
                                    new String[] { id }, null);

                    while (cursor.moveToNext()) {

                        int type = cursor.getInt(cursor
                                .getColumnIndex(StructuredPostal.TYPE));

                        emailTypes.add(type);
                        emails.add(cursor.getString(cursor
                                .getColumnIndex(StructuredPostal.DATA)));
                    }

                    cursor.close();

                    cursor = context
                            .getContentResolver()
                            .query(Phone.CONTENT_URI,
                                    new String[] { Phone.NUMBER, Phone.TYPE },
                                    Phone.RAW_CONTACT_ID + " = ?",
                                    new String[] { id }, null);

                    while (cursor.moveToNext()) {

                        int type = cursor.getInt(cursor
                                .getColumnIndex(StructuredPostal.TYPE));

                        phoneTypes.add(type);
                        phone.add(cursor.getString(cursor
                                .getColumnIndex(StructuredPostal.DATA)));
                    }

                    cursor.close();

                    // Empty local lists become null so the compare helpers take their null branch
                    // for "none locally".
                    if (address.size() == 0) {
                        address = null;
                        addressTypes = null;
                    }

                    if (phone.size() == 0) {
                        phone = null;
                        phoneTypes = null;
                    }

                    if (emails.size() == 0) {
                        emails = null;
                        emailTypes = null;
                    }

                    List<VCardEntry.PhoneData> cphoneList = entry.getPhoneList();
                    List<VCardEntry.EmailData> cemailList = entry.getEmailList();
                    List<VCardEntry.PostalData> caddressList = entry.getPostalList();

                    boolean phoneMatches = comparePhone(cphoneList, phone, phoneTypes);
                    boolean emailMatches = compareEmail(cemailList, emails,
                            emailTypes);

                    boolean addressMatches = compareAddress(caddressList, address,
                            addressTypes);

                    // Once false, later candidates cannot set result back to true, although the
                    // loop continues.
                    if (phoneMatches && emailMatches && addressMatches)
                        result = false;
                }

            } catch (Exception ex) {

                Log.d("WearableSDK",
                        "Exception " + ex);
                ex.printStackTrace();

                result = false;
            }

        } else {
            // No local contact has this name, so result stays true and the entry is restored.
            Log.e("WearableSDK",
                    "------> CANT FIND " + displayName);
        }

        return (result);
    }

    /* Returns contact object(s) if there is contact in the dictionary */
    private List<Contact> hasContactWithDisplayName(String displayName) {

        // Picks the group from the name's first character, uppercased with the default locale,
        // with digits mapped to "#". For example, a name starting with 7 looks under "#" and one
        // starting with b looks under "B". It then keeps contacts whose display name equals the
        // name exactly, case included. A contact is found only if Contact.getKey() placed it under
        // that same key.
        ArrayList<Contact> result = null;

        if (displayName != null && displayName.length() != 0) {

            if (_contactData != null && _contactData.size() != 0) {

                if (_contactKeys != null && _contactKeys.size() != 0) {

                    String key = displayName.substring(0, 1).toUpperCase(
                            Locale.getDefault());

                    if (key.charAt(0) >= '0' && key.charAt(0) <= '9')
                        key = "#";

                    result = new ArrayList<Contact>();

                    if (_contactData.containsKey(key)) {

                        ArrayList<Contact> contacts = _contactData.get(key);

                        for (Contact cx : contacts) {
                            if (cx.getDisplayName().equals(displayName)) {
                                result.add(cx);
                            }
                        }
                    }

                    /* Null if nothing found */
                    if (result.size() == 0)
                        result = null;
                }
            }
        }

        return (result);
    }

    /*
     * Gets the contact data, NULL if not valid
     */
    public HashMap<String, ArrayList<Contact>> getContactData() {
        // Returns the live map, so selection changes made through its contacts affect
        // getSelectedContacts.
        return (_contactData);
    }

    /*
     * Gets the contact keys, NULL if not valid
     */
    public ArrayList<String> getContactKeys() {
        return (_contactKeys);
    }

    /*
     * Gets the bitmap for a local user contacts row
     */
    @SuppressLint("InlinedApi")
        public Bitmap getImageForContact(Context context, Contact contact) {

        // Appends the contact's ref ID to Contacts.CONTENT_URI, then adds the photo directory, and
        // decodes the first PHOTO blob. Returns null for a null argument, an SDK below 11, no row,
        // no blob, or any exception or OutOfMemoryError during decoding.
        Bitmap bitmap = null;

        if (contact != null && context != null
                && Build.VERSION.SDK_INT >= 11) {

            Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI,
                    contact.getContactRefID());

            uri = Uri.withAppendedPath(uri, Photo.CONTENT_DIRECTORY);

            Cursor cursor = context.getContentResolver().query(uri,
                    new String[] { Photo.PHOTO }, null, null, null);

            if (cursor != null) {

                try {
                    if (cursor.moveToFirst()) {
                        byte[] data = cursor.getBlob(0);

                        if (data != null)
                            bitmap = BitmapFactory
                                    .decodeStream(new ByteArrayInputStream(data));
                    }
                } catch (Exception e) {
                    // Nothing to do here, just return null
                } catch (OutOfMemoryError e) {
                    // Nothing to do here, just return null
                } finally {
                    // Closed in finally so the cursor is released on every path, including the
                    // swallowed errors.
                    cursor.close();
                }
            }
        }

        return bitmap;
    }

    /**
     * Number of contacts actually written by the latest writeContactsToVCF, read through
     * getLastBackupTotal.
     */
    private int _backupTotal = 0;

    /*
     * Writes the current set of contacts to a VCF file and returns the output
     * file name as a string. Handler also reports back any progress and gives a
     * way to cancel.
     */
    public String writeContactsToVCF(final Context context,
            LongSparseArray<Contact> selectedContacts, IContactProgressHandler handler) {

        // selectedContacts is keyed the same way as getSelectedContacts, and each row's CONTACT_ID
        // is looked up in it. Returns the file path, or null when there are no name rows or an
        // IOException occurs. A cancel stops early but still returns the partial file. vcfFileName
        // runs first, so _lastBackupDate is updated even when null is returned.
        VCardComposer _composer = new VCardComposer(context);
        _composer.init();

        /* Get the file that we want to write  */
        final String fileName = vcfFileName(context);

        // The maximum reported is the selection size, not the number of provider rows.
        int total = selectedContacts.size();
        _backupTotal = 0;

        /* Phase 1 is the backup phase */
        handler.reportContactProgress(1,
                _backupTotal, total);

        /* Only get the Display Name contact data elements */
        String[] projection = new String[] { ContactsContract.Data.CONTACT_ID, 
             ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME };

        String where = ContactsContract.Data.MIMETYPE + " = ?";
        String[] whereParams = new String[] { 
          ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE };

        Cursor people = context.getContentResolver().query(
               ContactsContract.Data.CONTENT_URI, projection, where, 
               whereParams, null );

        /* If we have any results get the array */
        if (people != null && people.getCount() > 0) {

         FileOutputStream stream = null;

         try {

          /* Locate all columns we care about */
          int idFieldColumnIndex = people.getColumnIndex( 
                 ContactsContract.Data.CONTACT_ID );

          stream = new FileOutputStream( fileName, false );

          /* Contacts already written, since linked raw contacts share one contact ID */
          LongSparseArray<Contact> written = new LongSparseArray<Contact>();

          people.moveToFirst();

          for( int i = 0; i < people.getCount(); i++ ) {

           long id = people.getLong( idFieldColumnIndex );

           Contact cx = selectedContacts.get(id);
           if (cx != null && written.get(id) == null) {

            written.put(id, cx);

            // getContactID is tried first; the ref ID is the fallback when it yields nothing.
            String vCardString = _composer.createOneEntryForID( "" + 
                     cx.getContactID() );

            if (vCardString != null && !vCardString.isEmpty()) {
                stream.write(vCardString.getBytes());
            } else {
                /*
                 * Couldn't extract by contact ID, try the ref ID instead
                 */
                vCardString = _composer.createOneEntryForID( "" + 
                        cx.getContactRefID() );

                if (vCardString != null && !vCardString.isEmpty()) {
                    stream.write(vCardString.getBytes());
                } else {
                    Log.e("WearableSDK",
                            "Contact extraction failure: " + cx.getDisplayName());
                    // This decrement and the increment below cancel out, so a failed contact
                    // leaves the count unchanged. For three selected contacts where the second
                    // fails, progress reports 1, 1, 2.
                    _backupTotal--;
                }
            }

            _backupTotal++;

            handler.reportContactProgress(1,
                    _backupTotal, total);

            // Breaking still closes the stream and returns the partly written file's name.
            if (!handler.shouldContinue())
                break;

           } else if (cx == null) {
               // Rows for contacts that are not in the selection also reach this branch.
               Log.e("WearableSDK","Missing contact ID");
           }

           /* Next one please */
           people.moveToNext();
          }

          stream.close();
                  people.close();

         } catch (IOException e) {
          // Both resources are closed and null is returned; any partly written file is left in
          // place.
          Log.e("WearableSDK",
                  "ContactManager::writeContactsToVCF() - IOException writing file: " +
                  e.toString());
          people.close();
          if (stream != null) {
              try {
                  stream.close();
              } catch (IOException closeEx) {
                  // Nothing more to do
              }
          }
          return null;
         }

        } else {
            // No name rows at all: the cursor is closed and no file is created.
            if (people != null)
                people.close();
            return null;
        }

        return (fileName);
       }

    /*
     * Accessor for total backed up
     */
    public int getLastBackupTotal() {
        return (_backupTotal);
    }

    /**
     * Get a valid file name for the contact file
     */
    private String vcfFileName(final Context context) {

        /* We'll use a date stamped filename (sorts ascending by default) */

        _lastBackupDate = new Date();
        // ASCII digits in Locale.US with a zero-padded pattern make the names sort by time. Two
        // calls within the same second produce the same name, and the second overwrites the first,
        // since the stream opens with append false.
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd_HH-mm-ss", Locale.US);

        /* Written to the app's cache directory */
        File outputDir = context.getCacheDir();

        String base = outputDir.getAbsolutePath();

        // Guarantees a single separator between the cache directory and the file name.
        if (!base.endsWith("/"))
            base += "/";

        return (base + "Backup_" + dateFormat.format(_lastBackupDate) + ".vcf");
    }

    /**
     * Fetch the phone contacts. Blocking, must be on background thread.
     */
    public void doFetchContacts(final Context context, final IContactProgressHandler handler) {

        // Cleared first so no stale data is visible during the fetch. Both stay null if the fetch
        // is cancelled, since they are assigned together only at the end.
        _contactKeys = null;
        _contactData = null;

        /*
         * We'll build up the contacts hash, but to reduce redundancies, we'll convert
         * raw contact ID's to contact ID's when needed.
         */
        LongSparseArray<Contact> extractContacts = new LongSparseArray<Contact>();

        // Progress is sent every 50 contacts with the running count as both values, and once more
        // when the loop ends.
        int total = 0;

        /* Phase 1 is reported while querying */
        handler.reportContactProgress(1, total, total);

        /* Only get the Display Name contact data elements */
        String[] projection = new String[] {
                ContactsContract.Data.RAW_CONTACT_ID , 
                ContactsContract.Data.CONTACT_ID , 
                ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME };

        String where = ContactsContract.Data.MIMETYPE + " = ?";
        String[] whereParams = new String[] {
                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE };

        Cursor people = context.getContentResolver().query(
                ContactsContract.Data.CONTENT_URI, projection, where, whereParams,
                null);

        /* Locate all columns we care about. */
        int nameFieldColumnIndex = people
                .getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME);

        int idFieldColumnIndex = people
                .getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID);
        
        int contactIdColumnIndex = people.getColumnIndex(ContactsContract.Data.CONTACT_ID);

        while (people.moveToNext()) {

            /* If this is a duplicate of something we've hit before, skip */
            long id = people.getLong(idFieldColumnIndex);
            long contactId = people.getLong(contactIdColumnIndex);
            
            // One Contact per CONTACT_ID; the first raw contact the cursor returns provides the
            // raw ID and name.
            if (extractContacts.get(contactId) != null) {
                continue;
            }

            String name = people.getString(nameFieldColumnIndex);

            // Rows with a display name are used as they are. The else branch derives a name from
            // the raw contact's first email, or failing that its first phone number.
            if (name != null) {

                Contact currentContact;
                currentContact = new Contact(id, contactId, name);
                extractContacts.put(contactId, currentContact);

                total++;

                if ( (total % 50) == 0 )
                    handler.reportContactProgress(1, total, total);

                // A cancel returns at once, leaving keys and data null.
                if (!handler.shouldContinue()) {
                    people.close();
                    return;
                }

            } else {

                ArrayList<String> emails = new ArrayList<String>();
                ArrayList<String> phone = new ArrayList<String>();
                String sid = "" + id;

                // Both queries use the raw contact ID as their selection argument.
                Cursor cursor = context.getContentResolver().query(Email.CONTENT_URI,
                        new String[] { Email.DATA },
                        Email.RAW_CONTACT_ID + " = ?", new String[] { sid }, null);

                while (cursor.moveToNext())
                    emails.add(cursor.getString(cursor
                            .getColumnIndex(StructuredPostal.DATA)));

                cursor.close();

                cursor = context.getContentResolver().query(Phone.CONTENT_URI,
                        new String[] { Phone.NUMBER },
                        Phone.RAW_CONTACT_ID + " = ?", new String[] { sid }, null);

                while (cursor.moveToNext())
                    phone.add(cursor.getString(cursor
                            .getColumnIndex(StructuredPostal.DATA)));

                cursor.close();

                if (phone.size() == 0)
                    phone = null;

                if (emails.size() == 0)
                    emails = null;

                // An email is preferred over a phone number as the fallback name.
                if (emails != null)
                    name = emails.get(0);
                else if (phone != null) 
                    name = phone.get(0);

                // A row with no name, email or phone is skipped and not counted. The next row of
                // the same contact can still supply a name, since nothing was stored under its ID.
                if (name == null) {
                    Log.e("WearableSDK",
                            "Contact display name is null (" + id + ")");
                    continue;
                }

                Contact currentContact;
                currentContact = new Contact(id, contactId, name);
                extractContacts.put(contactId, currentContact);

                total++;

                if ( (total % 50) == 0 )
                    handler.reportContactProgress(1, total, total);

                if (!handler.shouldContinue()) {
                    people.close();
                    return;
                }
            }
        }

        people.close();

        /* All done */
        if (handler.shouldContinue()) {

            handler.reportContactProgress(1, total, total);

            HashMap<String, ArrayList<Contact>> contactData = 
                    new HashMap<String, ArrayList<Contact>>();

            ArrayList<String> contactKeys = new ArrayList<String>();

            int nsize = extractContacts.size();
            
            /* Build up the lists of contacts */
            for (int i = 0; i < nsize; i++) {
                
                Contact cx = extractContacts.valueAt(i);
                // Contacts whose getKey() returns null are left out of the map, so they cannot be
                // selected, written or matched on restore.
                String key = cx.getKey();

                if (key != null) {

                    ArrayList<Contact> groupList = contactData.get(key);

                    // The first contact for a key creates the group and records the key once,
                    // keeping the keys and the map keys one-to-one.
                    if (groupList == null) {
                        
                        ArrayList<Contact> newGroup = new ArrayList<Contact>();
                        newGroup.add(cx);
                        contactData.put(key, newGroup);
                        
                        contactKeys.add(key);
                        
                    } else {
                        groupList.add(cx);
                    }
                }
            }

            /* Nothing further to do */
            if (handler.shouldContinue()) {

                // Last cancel check; both fields are published together only after sorting.
                sortContactData(contactKeys, contactData);

                _contactKeys = contactKeys;
                _contactData = contactData;
            }
        }
    }

    /**
     * Sort the current contact data for consumption.
     */
    private void sortContactData(ArrayList<String> keys,
            HashMap<String, ArrayList<Contact>> data) {

        /* Sanity check */
        if (data != null && keys != null) {

            // Keys use natural String order, so "#" (0x23) sorts before uppercase letters (from
            // 0x41). Each group is sorted by display name, ignoring case.
            Collections.sort(keys);

            for (ArrayList<Contact> ax : data.values()) {
                Collections.sort(ax, new Comparator<Contact>() {

                    @Override
                    public int compare(Contact lhs, Contact rhs) {
                        return (lhs.getDisplayName().compareToIgnoreCase(rhs
                                .getDisplayName()));
                    }
                });
            }
        }

    }

    /*
     * Returns the set of selected contacts
     */
    public LongSparseArray<Contact> getSelectedContacts() {

        // Builds a new array on each call, keyed by getContactRefID, the same key
        // writeContactsToVCF looks up with each row's CONTACT_ID. append falls back to an ordinary
        // insert when keys arrive out of order.
        LongSparseArray<Contact> results = new LongSparseArray<Contact>();

        if (_contactData != null) {

            for (ArrayList<Contact> ax : _contactData.values()) {
                for (Contact cx : ax) {
                    if (cx.isSelected())
                        results.append(cx.getContactRefID(), cx);
                }
            }
        }

        return (results);
    }

    /*
     * Selects all contacts
     */
    public void selectAllContacts() {

        // Does nothing when no fetch has finished. Only contacts in the map, which excludes those
        // with a null key, are affected.
        if (_contactData != null) {

            for (ArrayList<Contact> ax : _contactData.values()) {
                for (Contact contact : ax) {
                    contact.setSelected(true);
                }
            }
        }
    }

    /*
     * Deselects all contacts
     */
    public void deselectAllContacts() {

        // Mirrors selectAllContacts and likewise does nothing when no fetch has finished.
        if (_contactData != null) {

            for (ArrayList<Contact> ax : _contactData.values()) {
                for (Contact contact : ax) {
                    contact.setSelected(false);
                }
            }
        }
    }
}
