/*
 * Feeds the history ListView from lists that the fragment owns, drawing file rows and ad rows
 * through two recycled view types. A click toggles the row in the shared selected list while the
 * fragment is in select mode. Otherwise it restarts the download when files are missing, or opens
 * a preview or the video player. updateItem rebinds the visible rows of one post after a file is
 * saved. deleteFile removes the files and the history row, then tells listeners through EventBus.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dralavia.videodownloaderforinstagram.R;
import com.dralavia.videodownloaderforinstagram.activity.ImagePreActivity;
import com.dralavia.videodownloaderforinstagram.activity.MultiPreActivity;
import com.dralavia.videodownloaderforinstagram.fragment.FinishedFileFragment;
import com.dralavia.videodownloaderforinstagram.vo.FileInfo;
import com.dralavia.videodownloaderforinstagram.vo.HtmlVo;
import com.dralavia.videodownloaderforinstagram.vo.Note;

import java.io.File;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

/**
 * Rows of the history list: downloaded posts, and ad rows (file type 1000). The lists belong to
 * FinishedFileFragment, which also holds the select mode.
 */
public class FinishedFileAdapter extends BaseAdapter {
    /**
     * View type values must lie in 0..getViewTypeCount()-1, so these two match the count of 2
     * returned below.
     */
    private static final int TYPE_FILE = 0;
    private static final int TYPE_AD = 1;

    private Fragment fragment;
    private ArrayList<FileInfo> list;
    /**
     * Shared with the fragment and holding FileInfo objects taken from list. Membership is tested
     * with contains and remove, so it relies on FileInfo's equals.
     */
    private ArrayList<FileInfo> selected;
    /**
     * Application context, so deleteFile works after the fragment is gone.
     */
    private Context context;

    public FinishedFileAdapter(Fragment fragment, ArrayList<FileInfo> list, ArrayList<FileInfo> selected) {
        this.fragment = fragment;
        this.list = list;
        this.selected = selected;
        // The fragment must be attached when the adapter is built, or getActivity() is null here.
        this.context = fragment.getActivity().getApplicationContext();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so a row's id changes when rows above it are removed.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // 1000 marks an ad row; every other type is a file row.
        return list.get(position).getFileType() == 1000 ? TYPE_AD : TYPE_FILE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Because ad rows have their own view type, the convertView passed in for them is either
        // null or an earlier ad layout, never a file row.
        if (getItemViewType(position) == TYPE_AD) {
            return getAdView(convertView, parent);
        }
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_finished_file, parent, false);
            holder = new ViewHolder();
            holder.cbSelect = convertView.findViewById(R.id.cb_select);
            holder.image = convertView.findViewById(R.id.image);
            holder.videoLayout = convertView.findViewById(R.id.ly_video);
            holder.multiIcon = convertView.findViewById(R.id.multi_icon);
            holder.tag = convertView.findViewById(R.id.tag);
            // The row itself takes the clicks, also in select mode.
            holder.cbSelect.setClickable(false);
            holder.cbSelect.setFocusable(false);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        FileInfo fileInfo = list.get(position);
        int type = fileInfo.getFileType();

        // The saved picture (a video's cover) when it exists, else the post's image link.
        String path = type == 1 ? DownloadManager.getThumbnailPath(context, fileInfo.getImageLink()) : fileInfo.getFilePath();
        if (!TextUtils.isEmpty(path) && new File(path).exists()) {
            Glide.with(parent.getContext()).load(new File(path)).placeholder(R.drawable.bg_trans).into(holder.image);
        } else {
            Glide.with(parent.getContext()).load(fileInfo.getImageLink()).placeholder(R.drawable.bg_trans).error(R.drawable.bg_trans).into(holder.image);
        }
        holder.tag.setText(fileInfo.getTitle());
        // The video badge shows for types 1 and 2, and the multi icon only for type 8.
        holder.videoLayout.setVisibility(type == 1 || type == 2 ? View.VISIBLE : View.GONE);
        holder.multiIcon.setVisibility(type == 8 ? View.VISIBLE : View.GONE);
        // Check state is set on every bind, so a recycled row never keeps the previous row's tick.
        if (isSelectMode()) {
            holder.cbSelect.setVisibility(View.VISIBLE);
            holder.cbSelect.setChecked(selected.contains(fileInfo));
        } else {
            holder.cbSelect.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Ad row: the list ad when one is loaded, else the native ad.
     */
    private View getAdView(View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_finished_ad, parent, false);
        }
        LinearLayout container = convertView.findViewById(R.id.native_ad_layout);
        Activity activity = fragment.getActivity();
        // The activity is null once the fragment is detached; the recycled row is then returned
        // without showing an ad.
        if (activity != null) {
            if (ListAdManager.getInstance().hasAd()) {
                ListAdManager.getInstance().showAd(activity, container);
            } else {
                NativeAdManager.getInstance().showAd(activity, container);
            }
        }
        return convertView;
    }

    private boolean isSelectMode() {
        FinishedFileFragment f = (FinishedFileFragment) fragment;
        return f.selectMode == f.modeSelect;
    }

    /**
     * Ad rows do nothing. In select mode the row is toggled; otherwise it opens like on the
     * download page, or its download starts again when its files are gone.
     */
    public void onItemClick(int position) {
        // Guards against stale positions, for example a click that arrives after the list shrank
        // from a delete.
        if (position < 0 || position >= list.size()) {
            return;
        }
        FileInfo fileInfo = list.get(position);
        if (fileInfo.getFileType() == 1000) {
            return;
        }
        if (isSelectMode()) {
            if (selected.contains(fileInfo)) {
                selected.remove(fileInfo);
            } else {
                selected.add(fileInfo);
            }
            // Rebinding all rows redraws the check box of the toggled row.
            notifyDataSetChanged();
            return;
        }
        Activity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }
        int type = fileInfo.getFileType();
        // When files are missing, types 2 and 4 restart from their direct download link and
        // resource link. Every other type is rebuilt into an HtmlVo and downloaded like a fresh
        // post.
        if (!isDownloaded(fileInfo)) {
            if (type == 2 || type == 4) {
                DownloadTaskFactory.startDownload(activity, fileInfo.getDownloadLink(), fileInfo.getResLink(), type, fileInfo.getFileName());
            } else {
                DownloadTaskFactory.startDownload(activity, toHtmlVo(fileInfo));
            }
            return;
        }
        // Type 0 opens the image preview, 8 the multi-item preview, and 1, 2 and 4 the video
        // player; any other type does nothing.
        switch (type) {
            case 0: {
                Intent intent = new Intent(activity, ImagePreActivity.class);
                intent.putExtra("fileInfo", fileInfo);
                activity.startActivity(intent);
                break;
            }
            case 8: {
                Intent intent = new Intent(activity, MultiPreActivity.class);
                intent.putExtra("fileInfo", fileInfo);
                activity.startActivity(intent);
                break;
            }
            case 1:
            case 2:
            case 4:
                DownloadManager.openVideo(activity, fileInfo);
                break;
            default:
                break;
        }
    }

    /**
     * True when every file of the row is on disk (multi-item: every item's file).
     */
    private boolean isDownloaded(FileInfo fileInfo) {
        // Each note's file is checked: the video path for video notes, the image path otherwise.
        // An empty noteArray skips the loop and counts as downloaded.
        if (fileInfo.getFileType() == 8) {
            for (Note note : fileInfo.noteArray) {
                if (!exists(note.isVideo() ? note.getVideoPath(context) : note.getImagePath(context))) {
                    return false;
                }
            }
            return true;
        }
        return exists(fileInfo.getFilePath());
    }

    /**
     * Only type 1 carries a video link and only type 8 carries its notes; the noteArray reference
     * is shared with the FileInfo, not copied.
     */
    private HtmlVo toHtmlVo(FileInfo fileInfo) {
        HtmlVo htmlVo = new HtmlVo();
        htmlVo.url = fileInfo.getUrl();
        htmlVo.title = fileInfo.getTitle();
        htmlVo.resLink = fileInfo.getResLink();
        htmlVo.imageUrl = fileInfo.getImageLink();
        if (fileInfo.getFileType() == 1) {
            htmlVo.videoUrl = fileInfo.getDownloadLink();
        }
        if (fileInfo.getFileType() == 8) {
            htmlVo.noteArray = fileInfo.noteArray;
        }
        return htmlVo;
    }

    /**
     * Redraws the visible rows of the post whose file changed.
     */
    public void updateItem(FileUpdateEvent event, ListView listView) {
        // Child i of the ListView shows adapter position first + i. Passing that child to getView
        // rebinds it in place rather than inflating a new one.
        int first = listView.getFirstVisiblePosition();
        for (int i = 0; i < listView.getChildCount(); i++) {
            int position = first + i;
            // The size check skips children whose position no longer exists after the list shrank.
            if (position < list.size() && list.get(position).getFileType() != 1000
                    && TextUtils.equals(list.get(position).getUrl(), event.url)) {
                getView(position, listView.getChildAt(i), listView);
            }
        }
    }

    /**
     * Deletes the row's files and its history row, then posts FileDeletedEvent and
     * DownloadDeletedEvent. Runs off the main thread.
     */
    public void deleteFile(FileInfo fileInfo) {
        // For type 8, both the image and the video path of each note are deleted, whichever
        // exists. Type 1 also removes its derived cover, and other types remove only the file
        // path.
        switch (fileInfo.getFileType()) {
            case 8:
                for (Note note : fileInfo.noteArray) {
                    delete(note.getImagePath(context));
                    delete(note.getVideoPath(context));
                }
                break;
            case 1:
                delete(fileInfo.getFilePath());
                delete(DownloadManager.getThumbnailPath(context, fileInfo.getImageLink()));
                break;
            default:
                delete(fileInfo.getFilePath());
                break;
        }
        // The date is the row key that HistoryDao gives each added row. Both events are posted
        // after the delete, so listeners that reload history no longer see the row.
        HistoryDao.getInstance().delete(context, fileInfo.getDate());
        EventBus.getDefault().post(new FileDeletedEvent(fileInfo.getDate()));
        EventBus.getDefault().post(new DownloadDeletedEvent(fileInfo.getUrl()));
    }

    private static boolean exists(String path) {
        // Null or empty paths count as missing.
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    private static void delete(String path) {
        if (!TextUtils.isEmpty(path)) {
            // The result is ignored, so a file that is already gone is not treated as an error.
            new File(path).delete();
        }
    }

    private static class ViewHolder {
        CheckBox cbSelect;
        ImageView image;
        View videoLayout;
        ImageView multiIcon;
        TextView tag;
    }
}
