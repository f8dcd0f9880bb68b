/*
 * Lists finished downloads page by page from HistoryDao, converting each HistoryVo into a
 * FileInfo. Rows can be deleted one at a time through events or in bulk through a select mode.
 * fileList and selectedList are the same objects FinishedFileAdapter draws, so each change here is
 * followed by notifyDataSetChanged, and insertAdItems re-spaces the ad placeholders of file type
 * 1000. EventBus messages keep the list in step with deletions, updates and new downloads made
 * elsewhere. The options menu is rebuilt through invalidateMenu whenever selectMode flips, and a
 * background delete reports back through the handler with message 1.
 */
package com.dralavia.videodownloaderforinstagram.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.dralavia.videodownloaderforinstagram.R;
import com.dralavia.videodownloaderforinstagram.vo.FileInfo;
import com.dralavia.videodownloaderforinstagram.vo.HistoryVo;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import unnamed.AdEvent;
import unnamed.Analytics;
import unnamed.DownloadFinishedEvent;
import unnamed.DownloadManager;
import unnamed.DownloadTaskFactory;
import unnamed.FileDeletedEvent;
import unnamed.FileUpdateEvent;
import unnamed.FinishedFileAdapter;
import unnamed.HistoryDao;
import unnamed.ListAdManager;
import unnamed.NativeAdManager;
import unnamed.PermissionHelper;
import unnamed.ProgressDialogHelper;
import unnamed.ToastHelper;

/**
 * 下载完成文件列表（历史记录列表）
 */
public class FinishedFileFragment extends Fragment {
    private ListView listView;
    private FinishedFileAdapter adapter;
    /**
     * Rows shown by the adapter: real files plus ad placeholders with file type 1000, which
     * counting and selection must skip.
     */
    private ArrayList<FileInfo> fileList = new ArrayList<>();
    /**
     * Files ticked in select mode; the delete thread reads this list and clears it when it ends.
     */
    private ArrayList<FileInfo> selectedList = new ArrayList<>();

    /**
     * selectMode decides which menu onCreateOptionsMenu builds; it is reset to modeNormal when the
     * view is built and after a delete.
     */
    public final int modeNormal = 0, modeSelect = 1;
    public int selectMode = modeNormal;
    private boolean adShown = false;
    /**
     * Rows per HistoryDao page; together with index it picks which page queryPage returns.
     */
    private final int pageSize = 8;
    /**
     * Set by onScroll when the last row is visible, so that an idle scroll at the bottom loads the
     * next page.
     */
    private boolean atListEnd = false;
    /**
     * Page number passed to queryPage; it starts at 0 and only the scroll listener advances it.
     */
    private int index;
    private final int pageStart = 1;

    /**
     * Item ids added in onCreateOptionsMenu and matched in onOptionsItemSelected; menuSlideTemp
     * has no case there and falls to default.
     */
    private final int menuMultiDelete = 1;
    private final int menuInstagram = 2;
    private final int menuSlideTemp = 3;
    private final int menuMultiSelectAll = 4;
    private final int menuDelete = 5;
    private final int menuMultiDeleteBack = 6;

    /**
     * Created on the thread that creates the fragment, so messages from the delete thread are
     * handled there, where the dialog and adapter may be touched.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                ProgressDialogHelper.dismiss(getContext());
                if (adapter != null) {
                    // Re-reads the current page once the delete thread ends; loadHistory adds only
                    // entries whose date is not already listed.
                    loadHistory();
                    insertAdItems();
                }
            }
        }
    };

    /**
     * Packs index into the arguments bundle; onCreateView does not build the list when arguments
     * are missing.
     */
    public static FinishedFileFragment newInstance(int index) {
        FinishedFileFragment fragment = new FinishedFileFragment();
        Bundle args = new Bundle();
        args.putInt("index", index);
        fragment.setArguments(args);
        return fragment;
    }

    public FinishedFileFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_finish_file_list, null);
        // Without a view or host activity nothing is wired and adapter stays null, which the event
        // handlers and insertAdItems check before touching the list.
        if (view == null || getActivity() == null) {
            DownloadTaskFactory.logError(getActivity(), view == null ? "finished fragment view=null" : "finished getActivity = null");
            return view;
        }
        if (getArguments() == null) {
            DownloadTaskFactory.logError(getActivity(), "finished fragment getArguments = null");
            return view;
        }
        // First page: index is still 0 on a new fragment, and null entries are dropped before
        // conversion.
        List<HistoryVo> list = HistoryDao.getInstance().queryPage(getActivity(), pageSize, index);
        if (list != null) {
            for (HistoryVo vo : list) {
                if (vo != null) {
                    fileList.add(DownloadTaskFactory.toFileInfo(getActivity(), vo));
                }
            }

        }

        selectMode = modeNormal;
        TextView emptyView = view.findViewById(R.id.tv_empty);
        listView = view.findViewById(R.id.list_view);
        listView.setEmptyView(emptyView);
        // The adapter gets this fragment and the same two list objects, so what is edited here is
        // what it draws after notifyDataSetChanged.
        adapter = new FinishedFileAdapter(FinishedFileFragment.this, fileList, selectedList);
        listView.setAdapter(adapter);
        insertAdItems();
        // onCreateView can run again for the same instance when its view is rebuilt, and EventBus
        // rejects registering one subscriber twice, hence the check; unregistering waits for
        // onDestroy.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.onItemClick(position);
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Example: with all 8 rows visible, onScroll sets atListEnd, and when scrolling
                // stops index goes from 0 to 1 and page 1 is fetched; the list ad loads only on
                // this first step, guarded by adShown.
                if (atListEnd && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    index++;
                    loadHistory();
                    if (index == 1 && !adShown) {
                        adShown = true;
                        ListAdManager.getInstance().load(getActivity());
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                atListEnd = (firstVisibleItem + visibleItemCount == totalItemCount);
            }
        });

        return view;
    }

    /**
     * Appends page index to fileList and skips any entry whose date is already present, so reading
     * the same page twice adds nothing; a null or empty page changes nothing, not even the ads.
     */
    private void loadHistory() {
        List<HistoryVo> list = HistoryDao.getInstance().queryPage(getActivity(), pageSize, index);
        if (list != null && list.size() > 0) {
            // Dates serve as row keys here and in the event handlers below.
            ArrayList<Long> dates = new ArrayList<>();
            for (FileInfo fileInfo : fileList) {
                dates.add(fileInfo.getDate());
            }
            for (HistoryVo vo : list) {
                if (vo != null && !dates.contains(vo.getDate())) {
                    fileList.add(DownloadTaskFactory.toFileInfo(getActivity(), vo));
                }
            }
            adapter.notifyDataSetChanged();
            insertAdItems();
            // Drops Glide's memory cache once a page of new rows has been added.
            Glide.get(getContext()).clearMemory();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws on return so rows changed while paused show their current state, and restarts
        // the ad managers paused in onPause.
        if (fileList != null && adapter != null) {
            adapter.notifyDataSetChanged();
            NativeAdManager.getInstance().resume();
            ListAdManager.getInstance().resume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        NativeAdManager.getInstance().pause();
        ListAdManager.getInstance().pause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreateView; after this no more events reach this
        // fragment.
        EventBus.getDefault().unregister(this);
        Glide.get(getContext()).clearMemory();
    }

    /**
     * 下载完成文件删除
     *
     * @param event 事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(FileDeletedEvent event) {
        long date = event.date;
        // A date of 0 is taken as no file, and a fragment with no adapter yet has nothing to
        // remove.
        if (getActivity() == null || date == 0 || fileList == null || adapter == null) {
            return;
        }
        for (FileInfo fileInfo : fileList) {
            if (fileInfo.getDate() == date) {
                // Only the first row with this date is removed; the break leaves the loop at once,
                // since continuing a for-each over a list that was just changed throws
                // ConcurrentModificationException.
                fileList.remove(fileInfo);
                adapter.notifyDataSetChanged();
                insertAdItems();
                break;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(FileUpdateEvent event) {
        String url = event.url;
        // Redrawing the row is left to the adapter, which receives listView along with the event.
        if (getActivity() == null || TextUtils.isEmpty(url) || fileList == null || adapter == null || listView == null) {
            return;
        }
        adapter.updateItem(event, listView);
    }

    /**
     * 下载完成
     *
     * @param event 事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(DownloadFinishedEvent event) {
        if (getActivity() == null || fileList == null || adapter == null) {
            return;
        }
        if (event.historyVo == null) {
            return;
        }
        // New downloads go to the top. insertAdItems then re-spaces the placeholders around them.
        // A post listed already (its files downloaded again) keeps its row; FileUpdateEvent redrew it.
        for (FileInfo fileInfo : fileList) {
            if (fileInfo.getDate() == event.historyVo.getDate()) {
                return;
            }
        }
        fileList.add(0, DownloadTaskFactory.toFileInfo(getActivity(), event.historyVo));
        adapter.notifyDataSetChanged();
        insertAdItems();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AdEvent event) {
        // Only type 0 concerns this list; other types are ignored here.
        if (event.type == 0) {
            insertAdItems();
        }
    }

    /**
     * Re-inserts ad placeholders (file type 1000): one at position 2, then one after every 4 files.
     */
    private void insertAdItems() {
        // Reached from many paths, some before the view exists; with no adapter it does nothing.
        if (getActivity() == null || fileList == null || adapter == null) {
            return;
        }
        // With no ad from either manager, placeholders are neither added nor removed, so any old
        // ones stay where they are.
        if (!ListAdManager.getInstance().hasAd() && !NativeAdManager.getInstance().hasAd()) {
            return;
        }

        // Remove old placeholders, restarting the scan after each removal
        for (int i = 0; i < fileList.size(); i++) {
            if (i >= 0 && fileList.get(i).getFileType() == 1000) {
                fileList.remove(i);
                i = -1;
            }
        }

        // total now counts real files only.
        int total = fileList.size();
        // Two files or fewer get one placeholder at the end, e.g. [f0, f1, ad]; 3 to 5 files get
        // it at position 2, e.g. [f0, f1, ad, f2].
        if (total <= 2) {
            FileInfo fileInfo = new FileInfo();
            fileInfo.setFileType(1000);
            fileList.add(fileInfo);
        } else if (total < 6) {
            FileInfo fileInfo = new FileInfo();
            fileInfo.setFileType(1000);
            fileList.add(2, fileInfo);
        } else {
            FileInfo fileInfo = new FileInfo();
            fileInfo.setFileType(1000);
            fileList.add(2, fileInfo);
            // j counts the placeholders already inserted, so i + j is where the i-th original file
            // now sits.
            int j = 1;
            for (int i = 0; i < total; i++) {
                // Worked case, 14 files: after the first ad at 2, i = 6 inserts at 7 and i = 10
                // inserts at 12, giving ads after f1, f5 and f9, four files apart; with 10 files
                // only i = 6 qualifies.
                if (i > 2 && (i - 2) % 4 == 0) {
                    FileInfo f = new FileInfo();
                    f.setFileType(1000);
                    fileList.add(i + j, f);
                    j++;
                }
            }
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case menuInstagram:
                // Opens Instagram only when it is installed and the float permission is held; when
                // the permission is requested, it opens on grant and nothing happens on deny. The
                // analytics event is logged in every case.
                if (DownloadManager.isAppInstalled(getContext(), "com.instagram.android")) {
                    if (PermissionHelper.hasFloatPermission(getContext())) {
                        DownloadManager.openApp(getContext(), "com.instagram.android");
                    } else {
                        PermissionHelper.requestFloatPermission(getContext(), new PermissionHelper.FloatPermissionCallback() {
                            @Override
                            public void onDenied() {

                            }

                            @Override
                            public void onGranted() {
                                DownloadManager.openApp(getContext(), "com.instagram.android");
                            }
                        });
                    }
                } else {
                    ToastHelper.show(getActivity(), getString(R.string.not_install_instagram_tip), Toast.LENGTH_SHORT);
                }
                Analytics.logEvent(getActivity(), "首页", "点击顶部instagram", "");
                break;
            case android.R.id.home:
                getActivity().finish();
                break;
            case menuMultiDelete:
                // Entering or leaving select mode starts from an empty selection, redraws the rows
                // and rebuilds the menu for the new mode.
                selectMode = modeSelect;
                selectedList.clear();
                Analytics.logEvent(getActivity(), "Finished Fragment", "Multi delete icon", "");
                adapter.notifyDataSetChanged();
                invalidateMenu();
                break;
            case menuMultiDeleteBack:
                selectMode = modeNormal;
                selectedList.clear();
                Analytics.logEvent(getActivity(), "Finished Fragment", "Multi delete back", "");
                adapter.notifyDataSetChanged();
                invalidateMenu();
                break;
            case menuDelete:
                // A true result from requestPermission means deletion runs now. Otherwise the
                // callback runs it once permission is granted.
                if (getActivity()!=null&&PermissionHelper.requestPermission(getActivity(), new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        deleteSelectedFiles();
                    }
                })){
                    deleteSelectedFiles();
                }
                break;
            case menuMultiSelectAll:
                Analytics.logEvent(getActivity(), "Finished Fragment", "Select All", "");
                // size counts real files only, so a full selection toggles back to none and
                // otherwise each missing real file is added; e.g. with 5 files, 5 selected clears
                // and 3 selected adds the other 2.
                int size = 0;
                for (FileInfo fileInfo : fileList) {
                    if (fileInfo.getFileType() != 1000) {
                        size++;
                    }
                }
                if (selectedList.size() == size) {
                    selectedList.clear();
                } else {
                    for (FileInfo fileInfo : fileList) {
                        if (fileInfo.getFileType() != 1000 && !selectedList.contains(fileInfo)) {
                            selectedList.add(fileInfo);
                        }
                    }
                }
                adapter.notifyDataSetChanged();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Leaves select mode and rebuilds the menu first; then, if anything is selected, shows a
     * progress dialog and deletes each selected file through the adapter on a new thread.
     */
    private void deleteSelectedFiles() {
        Analytics.logEvent(getActivity(), "Finished Fragment", "Multi Select Delete", "");
        selectMode = modeNormal;
        adapter.notifyDataSetChanged();
        invalidateMenu();
        if (selectedList.size() != 0) {
            ProgressDialogHelper.show(getContext(), getString(R.string.delete_first_up).toLowerCase() + "...", false);
            new Thread() {
                @Override
                public void run() {
                    try {
                        // An exception stops the remaining deletions, but the finally block still
                        // runs.
                        for (int i = 0; i < selectedList.size(); i++) {
                            adapter.deleteFile(selectedList.get(i));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (handler != null) {
                            // Message 1 brings the main thread back to dismiss the dialog and
                            // reload; the selection is cleared after it is sent.
                            handler.sendEmptyMessage(1);
                        }
                        selectedList.clear();
                    }
                }
            }.start();
        }
    }

    private void invalidateMenu() {
        getActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Skipped when detached, since getString needs the fragment attached.
        if (!isAdded()) {
            return;
        }
        // Normal mode shows bulk delete, a slot set up by DownloadTaskFactory, and Instagram;
        // select mode shows cancel, select all and delete.
        if (selectMode == modeNormal) {
            MenuItem deleteItem = menu.add(0, menuMultiDelete, 0, getString(R.string.delete_first_up).toLowerCase());
            deleteItem.setIcon(R.drawable.ic_delete_sweep_white_24dp);
            MenuItemCompat.setShowAsAction(deleteItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
            MenuItem temp = menu.add(0, menuSlideTemp, 0, "");
            MenuItemCompat.setShowAsAction(temp, MenuItem.SHOW_AS_ACTION_ALWAYS);
            DownloadTaskFactory.setupMenuItem(getActivity(), temp);
            MenuItem instagramMenu = menu.add(0, menuInstagram, 0, R.string.instagram);
            instagramMenu.setIcon(R.drawable.ic_icon_instagram);
            MenuItemCompat.setShowAsAction(instagramMenu, MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else {
            MenuItem backItem = menu.add(0, menuMultiDeleteBack, 0, getString(R.string.cancel).toLowerCase());
            backItem.setIcon(R.drawable.ic_undo_white_24dp);
            MenuItemCompat.setShowAsAction(backItem, MenuItem.SHOW_AS_ACTION_ALWAYS);

            MenuItem selecItem = menu.add(0, menuMultiSelectAll, 0, getString(R.string.select_all).toLowerCase());
            selecItem.setIcon(R.drawable.ic_select_all_white_24dp);
            MenuItemCompat.setShowAsAction(selecItem, MenuItem.SHOW_AS_ACTION_ALWAYS);

            MenuItem deleteItem = menu.add(0, menuDelete, 0, getString(R.string.delete_first_up).toLowerCase());
            deleteItem.setIcon(R.drawable.ic_delete_white_24dp);
            MenuItemCompat.setShowAsAction(deleteItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

}
