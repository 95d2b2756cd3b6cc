/*
 * Lets the user browse the file system in a list and pick either several files, optionally
 * filtered by name suffix, or one directory, chosen by the CAN_SELECT_DIR extra. Each directory
 * change goes through getDir into getDirImpl, which rebuilds two lists with matching indexes:
 * _path holds absolute paths and _list holds the row data, so a clicked position maps straight to
 * a path. _selectedFiles survives directory changes and drives row icons, the title and the select
 * button, which hands the selection to the application object and finishes with RESULT_OK. The
 * activity also registers itself as the application's current activity and forwards pause and
 * resume to a ConnectivityHelper.
 */
package com.AlraRel.ui.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.AlraRel.AlraRelApplication;
import com.AlraRel.IAlraRelApplication;
import com.AlraRel.R;
import com.AlraRel.ui.ConnectivityHelper;
import com.AlraRel.ui.FilePickerAdapter;
import com.AlraRel.ui.IConnectivityHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

public class FilePickerActivity extends ListActivity implements IConnectivityHandler
{
    /**
     * Row map keys, bound to the fdrowtext and fdrowimage views of each row.
     */
    private static final String ITEM_KEY = "key";
    private static final String ITEM_IMAGE = "image";
    private static final String ROOT = "/";

    /**
     * Intent extra names read in onCreate and onKeyDown.
     */
    public static final String START_PATH = "START_PATH";
    public static final String FORMAT_FILTER = "FORMAT_FILTER";
    public static final String CAN_SELECT_DIR = "CAN_SELECT_DIR";

    /**
     * Absolute paths in display order, one per row in _list, so a list position is also an index
     * into this list.
     */
    private List<String> _path = null;
    private TextView _pathField;
    private ArrayList<File> _selectedFiles;
    private ArrayList<HashMap<String, Object>> _list;
    private String _parentPath;
    /**
     * Starts at ROOT so the first getDir call compares against a one-character path.
     */
    private String _currentPath = ROOT;
    private String[] _formatFilter = null;
    private boolean _canSelectDir = false;
    /**
     * List position last clicked in each directory, keyed by that directory's path, used to
     * restore the selection when the user comes back up.
     */
    private HashMap<String, Integer> _lastPositions = new HashMap<String, Integer>();
    private LinearLayout _layoutSelect;
    private InputMethodManager _inputManager;
    private Button _selectButton;
    private ConnectivityHelper _connectivity;

    @Override
    public void onCreate(Bundle aBundle)
    {
        super.onCreate(aBundle);

        // The result starts as canceled, so leaving by Back or Home without pressing the select
        // button returns RESULT_CANCELED.
        setResult(RESULT_CANCELED, getIntent());
        setContentView(R.layout.file_picker);

        _pathField = (TextView) findViewById(R.id.path);
        _selectedFiles = new ArrayList<File>();
        _inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        _selectButton = (Button) findViewById(R.id.fdButtonSelect);
        _selectButton.setEnabled(false);
        _selectButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // The button does nothing while the selection is empty, even if it is enabled.
                if (_selectedFiles.size() != 0)
                {
                    IAlraRelApplication application = (IAlraRelApplication) getApplication();
                    application.setSelectedFiles(_selectedFiles);
                    setResult(RESULT_OK, getIntent());
                    finish();
                }
            }
        });

        _formatFilter = getIntent().getStringArrayExtra(FORMAT_FILTER);
        _canSelectDir = getIntent().getBooleanExtra(CAN_SELECT_DIR, false);
        _layoutSelect = (LinearLayout) findViewById(R.id.fdLinearLayoutSelect);

		if (!_canSelectDir)
		{
			setTitle(R.string.fileChooseFileTitle);
			_selectButton.setText(R.string.fileChooseCopyTo);
		}
		else
		{
			_selectButton.setText(R.string.fileChooseCopyFrom);
			setTitle(R.string.fileChooseFolderTitle);
		}

        String startPath = getIntent().getStringExtra(START_PATH);
        if (startPath == null)
        {
            startPath = ROOT;
        }

        // In directory mode the start directory is preselected, so it can be confirmed without any
        // click.
        if (_canSelectDir)
        {
            _selectedFiles.add(new File(startPath));
            _selectButton.setEnabled(true);
        }

        getDir(startPath);

        _connectivity = new ConnectivityHelper((IAlraRelApplication) getApplication(), this, this);
        IAlraRelApplication application = (IAlraRelApplication) getApplication();
        application.setCurrentActivity(this);

		// Multiple choice is set only in file mode; directory mode keeps a single selected entry.
		if (!_canSelectDir)
		{
			getListView().setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
			getListView().setItemsCanFocus(true);
		}
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onCreateOptionsMenu(Menu aMenu)
    {
        // The menu exists only in file mode. With nothing selected it offers select all, and only
        // if the listing holds at least one file; the ROOT and parent rows are directories, so
        // they never count. With a selection it offers select none.
        if (!_canSelectDir)
        {
            MenuItem menuItem;

            if (_selectedFiles.size() == 0)
            {
                boolean hasFiles = false;

                for (String item : _path)
                {
                    File file = new File(item);

                    if (file.isFile())
                    {
                        hasFiles = true;
                        break;
                    }
                }

                if (hasFiles)
                {
                    menuItem = aMenu.add(Menu.FIRST, Menu.FIRST, Menu.FIRST, getResources().getString(R.string.menuSelectAll));

                    menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
                    {
                        public boolean onMenuItemClick(MenuItem item)
                        {
                            for (String file : _path)
                            {
                                File fileToAdd = new File(file);

                                if (fileToAdd.isFile() && !_selectedFiles.contains(fileToAdd))
                                {
                                    _selectedFiles.add(fileToAdd);
                                }
                            }

                            updateTitleMulti();

                            // Rebuilding the listing repaints every row icon from _selectedFiles.
                            getDir(_currentPath);
                            return true;
                        }
                    });

                    menuItem.setIcon(R.drawable.checked);

					// setShowAsAction needs API level 11 or higher, so older devices keep the item
					// in the overflow menu.
					if (Build.VERSION.SDK_INT >= 11)
					{
						menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					}
				}
            }
            else
            {
                menuItem = aMenu.add(Menu.FIRST, Menu.FIRST, Menu.FIRST, getResources().getString(R.string.menuSelectNone));

                menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
                {
                    public boolean onMenuItemClick(MenuItem item)
                    {
                        _selectedFiles.clear();
                        updateTitleMulti();
                        getDir(_currentPath);
                        return true;
                    }
                });

                menuItem.setIcon(R.drawable.unchecked);

				if (Build.VERSION.SDK_INT >= 11)
				{
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				}
            }
        }

        return true;
    }

    /**
     * In file mode, sets the title and the button state from the selection. Two files of 1000 and
     * 500 bytes give a count of 2 and a size of 1500 passed to formatSize. It then rebuilds the
     * menu so it switches between select all and select none.
     */
    private void updateTitleMulti()
    {
        if (!_canSelectDir)
        {
            if (_selectedFiles.size() == 0)
            {
                setTitle(R.string.fileChooseFileTitle);
                _selectButton.setEnabled(false);
            }
            else if (_selectedFiles.size() == 1)
            {
                long size = _selectedFiles.get(0).length();
                setTitle(getResources().getString(R.string.uploadSelectSingle, AlraRelApplication.formatSize(size)));
                _selectButton.setEnabled(true);
            }
            else
            {
                long size = 0;

                for (File file : _selectedFiles)
                {
                    size += file.length();
                }

                setTitle(getResources().getString(R.string.uploadSelectPlural, _selectedFiles.size(), AlraRelApplication.formatSize(size)));
                _selectButton.setEnabled(true);
            }

			invalidateOptionsMenu();
		}
    }

    @Override
    public void onStop()
    {
        IAlraRelApplication application = (IAlraRelApplication) getApplication();
        // Only this screen's own registration is cleared; the next screen may already hold it.
        if (application.getCurrentActivity() == this)
            application.setCurrentActivity(null);
        System.gc();

        super.onStop();
    }

    @Override
    public void onRestart()
    {
        super.onRestart();

        // Registers again because onStop cleared the registration when this screen stopped.
        IAlraRelApplication application = (IAlraRelApplication) getApplication();
        application.setCurrentActivity(this);
    }

    protected void onPause()
    {
        if (_connectivity != null)
        {
            _connectivity.onPause();
        }

        super.onPause();
    }

    protected void onResume()
    {
        super.onResume();

        if (_connectivity != null)
        {
            _connectivity.onResume();
        }
    }

    /**
     * The connectivity callbacks have no effect on this screen.
     */
    public void resumeCore(boolean reconnected)
    {
    }

    public void disconnected()
    {
    }

    public void enteredUSBMode()
    {
    }

    public void exitUSBMode()
    {
    }

    public void cardRemoved()
    {
    }

    public void cardInserted()
    {
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result;

        switch (item.getItemId())
        {
            // The Home button returns to the root of the app rather than going back one level.
            case android.R.id.home:
                goToRoot();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    private void goToRoot()
    {
        IAlraRelApplication application = (IAlraRelApplication) getApplication();

        // Pops the application's directory stack until its current directory is "/".
        // FLAG_ACTIVITY_CLEAR_TOP then reuses an existing MainActivity in the task and closes the
        // activities above it, including this one.
        while (!application.getCurrentDirectory().getPath().equals("/"))
        {
            application.popCurrentDirectory();
        }

        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void getDir(String aDirPath)
    {
        // Read before getDirImpl overwrites _currentPath. A shorter target path is treated as
        // moving up: going from /sdcard/Music to /sdcard restores the row saved when Music was
        // opened.
        boolean useAutoSelection = aDirPath.length() < _currentPath.length();

        // The value was saved under this directory's path when the user left it for a child.
        Integer position = _lastPositions.get(aDirPath);

        getDirImpl(aDirPath);

        if (position != null && useAutoSelection)
        {
            getListView().setSelection(position.intValue());
        }
    }

    private void getDirImpl(String aDirPath)
    {
        _currentPath = aDirPath;
        _path = new ArrayList<String>();
        _list = new ArrayList<HashMap<String, Object>>();

        File file = new File(_currentPath);
        // listFiles returns null when the path does not exist or cannot be listed as a directory;
        // the listing then falls back to ROOT.
        File[] fileList = file.listFiles();

        if (fileList == null)
        {
            _currentPath = ROOT;
            file = new File(_currentPath);
            fileList = file.listFiles();
        }

        String pathString = getText(R.string.location) + ": " + _currentPath;
        _pathField.setText(pathString);

        // Away from root, the first two rows are a jump to ROOT and a "../" row that maps to the
        // parent path, kept in step with _path at positions 0 and 1.
        if (!_currentPath.equals(ROOT))
        {
            addItem(ROOT, R.drawable.folder);
            _path.add(ROOT);

            String parent = "../";
            addItem(parent, R.drawable.folder);
            _path.add(file.getParent());
            _parentPath = file.getParent();
        }

        // TreeMaps keyed by name sort entries by case-sensitive String order. Directories are
        // shown before files, and each kind keeps its own name-to-path map.
        TreeMap<String, String> dirsMap = new TreeMap<String, String>();
        TreeMap<String, String> dirsPathMap = new TreeMap<String, String>();
        TreeMap<String, String> filesMap = new TreeMap<String, String>();
        TreeMap<String, String> filesPathMap = new TreeMap<String, String>();

        for (File child : fileList)
        {
            if (child.isDirectory())
            {
                String dirName = child.getName();
                dirsMap.put(dirName, dirName);
                dirsPathMap.put(dirName, child.getPath());
            }
			else if (!_canSelectDir)
            {
                String fileName = child.getName();

                String fileNameLwr = fileName.toLowerCase();

                // Matching is a case-insensitive suffix test with no dot added: the format "mp3"
                // matches "Song.MP3" and also any name ending in those letters.
                if (_formatFilter != null)
                {
                    boolean contains = false;

                    for (String format : _formatFilter)
                    {
                        String formatLwr = format.toLowerCase();

                        if (fileNameLwr.endsWith(formatLwr))
                        {
                            contains = true;
                            break;
                        }
                    }

                    if (contains)
                    {
                        filesMap.put(fileName, fileName);
                        filesPathMap.put(fileName, child.getPath());
                    }
                }
                else
                {
                    filesMap.put(fileName, fileName);
                    filesPathMap.put(fileName, child.getPath());
                }
            }
        }

        // tailMap("") covers every key, so the paths are appended in the same sorted order the
        // rows are added below, which keeps _path and _list aligned.
        _path.addAll(dirsPathMap.tailMap("").values());
        _path.addAll(filesPathMap.tailMap("").values());

        FilePickerAdapter fileList2 =
                new FilePickerAdapter(this, _list, R.layout.file_picker_row,
                        new String[] { ITEM_KEY, ITEM_IMAGE }, new int[] { R.id.fdrowtext, R.id.fdrowimage });

        for (String directory : dirsMap.tailMap("").values())
        {
            addItem(directory, R.drawable.folder);
        }

        for (String selectedFile : filesMap.tailMap("").values())
        {
            // The icon comes from the current selection, so a file chosen in another visit of this
            // directory shows as selected.
            addItem(selectedFile, isFileSelected(filesPathMap.get(selectedFile)) ? R.drawable.file_select : R.drawable.file);
        }

        fileList2.notifyDataSetChanged();

        setListAdapter(fileList2);

        updateTitleMulti();
    }

	/**
	 * Always false in directory mode. A match depends on File equality with an entry in
	 * _selectedFiles, which File bases on the path.
	 */
	private boolean isFileSelected(String filePath)
	{
		boolean result = false;

		if (!_canSelectDir)
		{
			File file = new File(filePath);

			if (_selectedFiles.contains(file))
			{
				result = true;
			}
		}

		return result;
	}

    private void addItem(String fileName, int imageId)
    {
        HashMap<String, Object> item = new HashMap<String, Object>();
        item.put(ITEM_KEY, fileName);
        item.put(ITEM_IMAGE, imageId);
        _list.add(item);
    }

    protected void onListItemClick(ListView aList, View aView, int aPosition, long aId)
    {
        // The position indexes _path directly, so this relies on the row order built in
        // getDirImpl.
        File file = new File(_path.get(aPosition));

        // This disables the select button; each branch below sets it again.
        setSelectVisible(aView);

        if (file.isDirectory())
        {
            _selectButton.setEnabled(_selectedFiles.size() != 0);

            if (file.canRead())
            {
                // The position is saved under the directory being left, before getDir changes
                // _currentPath.
                _lastPositions.put(_currentPath, aPosition);

                getDir(_path.get(aPosition));

				// The list is cleared first, so the else branch runs and the directory just opened
				// becomes the only selection.
				if (_canSelectDir)
				{
					_selectedFiles.clear();

					if (_selectedFiles.contains(file))
					{
						aView.setSelected(false);
						_selectButton.setEnabled(_selectedFiles.size() != 0);
						_selectedFiles.remove(file);
					}
					else
					{
						_selectedFiles.add(file);
						aView.setSelected(true);
						_selectButton.setEnabled(true);
					}
				}
            }
            else
            {
                // An unreadable directory is not opened; the dialog's OK button only dismisses it.
                new AlertDialog.Builder(this)
                        .setIcon(R.drawable.icon)
                        .setTitle("[" + file.getName() + "] " + getText(R.string.cantReadFolder))
                        .setPositiveButton("OK", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                            }
                        }).show();
            }
        }
        else
        {
            // A file click toggles its selection and swaps the row icon in place without
            // rebuilding the listing. This casts the row view to RelativeLayout, as the row layout
            // is expected to provide.
            RelativeLayout layout = (RelativeLayout) aView;
            ImageView image = (ImageView) layout.findViewById(R.id.fdrowimage);

            if (_selectedFiles.contains(file))
            {
                image.setImageResource(R.drawable.file);
                _selectedFiles.remove(file);
                _selectButton.setEnabled(_selectedFiles.size() != 0);
            }
            else
            {
                _selectedFiles.add(file);
                image.setImageResource(R.drawable.file_select);
                _selectButton.setEnabled(true);
            }
        }

        updateTitleMulti();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean result;

        // Back moves to the parent until the current path is ROOT or the START_PATH extra. At
        // either one the default handling finishes the activity with the preset canceled result.
        // If the extra is absent, only ROOT stops the upward walk.
        if ((keyCode == KeyEvent.KEYCODE_BACK))
        {
            _selectButton.setEnabled(false);

            if (!_currentPath.equals(ROOT) && !_currentPath.equals(getIntent().getStringExtra(START_PATH)))
            {
                // _parentPath was set when the current non-root directory was listed. The parent
                // path is shorter, so getDir restores the row the user last clicked there.
                getDir(_parentPath);

                // In directory mode, the selection follows the directory now shown.
                if (_canSelectDir)
                {
                    _selectedFiles.clear();
                    _selectedFiles.add(new File(_currentPath));
                    _selectButton.setEnabled(true);
                }

                result = true;
            }
            else
            {
                result = super.onKeyDown(keyCode, event);
            }
        }
        else
        {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    /**
     * Shows the select bar, hides the soft keyboard for the clicked view's window and disables the
     * select button until the click handler enables it again.
     */
    private void setSelectVisible(View aView)
    {
        _layoutSelect.setVisibility(View.VISIBLE);
        _inputManager.hideSoftInputFromWindow(aView.getWindowToken(), 0);
        _selectButton.setEnabled(false);
    }
}
