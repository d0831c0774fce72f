/*
 * Shows downloads in progress, where each DownloadingFile wraps a DownloadFileInfo from the file
 * downloader library plus its own speed text, error text and selection flag. setFiles sorts the
 * list by creation time before display, so positions given to getFileAt and to the listener follow
 * that order. For each row, getView derives a label with an optional episode suffix and a
 * thumbnail path. It also sets an int-scaled progress bar, megabyte and percent text, and a state
 * icon and text chosen by the download status. Selection works as in the other download lists.
 */
package com.lanvezo.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvezo.app.R;
import com.lanvezo.app.bean.DownloadingFile;
import com.lanvezo.app.download.DownloadFileUtils;
import com.lanvezo.app.util.ImageLoader;
import com.lanvezo.app.util.StringUtil;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.wlf.filedownloader.DownloadFileInfo;

public class DownloadingAdapter extends BaseAdapter {

    private Context context;
    private List<DownloadingFile> files;
    private OnDownloadingSelectListener listener;
    private boolean selectMode = false;

    public DownloadingAdapter(Context ctx) {
        this.context = ctx;
    }

    /**
     * Returns null only when no list is set; an out-of-range position still reaches List.get.
     */
    public DownloadingFile getFileAt(int position) {
        return files == null ? null : files.get(position);
    }

    public void setListener(OnDownloadingSelectListener listener) {
        this.listener = listener;
    }

    public void setFiles(List<DownloadingFile> files) {
        this.files = files;
        // Sorts the caller's own list in place, earliest creation time first, so any other holder
        // of that list sees the new order too.
        Collections.sort(files, new CreateTimeComparator());
        notifyDataSetChanged();
    }

    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return files == null ? 0 : files.size();
    }

    @Override
    public Object getItem(int position) {
        return getFileAt(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so a given download's id changes when setFiles reorders the
        // rows.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;

        if (convertView == null) {
            viewHolder = new ViewHolder();

            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.cell_downloading, null);

            viewHolder.selectedImage = (ImageView) convertView.findViewById(R.id.selected_image);
            viewHolder.itemLayout = (LinearLayout) convertView.findViewById(R.id.lnlyDownloadItem);
            viewHolder.iconImage = (ImageView) convertView.findViewById(R.id.tvIcon);
            viewHolder.stateImage = (ImageView) convertView.findViewById(R.id.tvStateImage);
            viewHolder.fileNameText = (TextView) convertView.findViewById(R.id.tvFileName);
            viewHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.pbProgress);
            viewHolder.downloadSizeText = (TextView) convertView.findViewById(R.id.tvDownloadSize);
            viewHolder.totalSizeText = (TextView) convertView.findViewById(R.id.tvTotalSize);
            viewHolder.percentText = (TextView) convertView.findViewById(R.id.tvPercent);
            viewHolder.statusText = (TextView) convertView.findViewById(R.id.tvText);
            viewHolder.speedText = (TextView) convertView.findViewById(R.id.speedText);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final DownloadingFile file = getFileAt(position);
        if (file == null) {
            return null;
        }
        final DownloadFileInfo downloadFileInfo = file.getDownloadFileInfo();
        if (downloadFileInfo == null) {
            return null;
        }

        // There is no arrow to swap in this row; only the selection icon's visibility follows
        // selectMode.
        if (selectMode) {
            viewHolder.selectedImage.setVisibility(View.VISIBLE);
        } else {
            viewHolder.selectedImage.setVisibility(View.GONE);
        }

        if (file.isSelected()) {
            viewHolder.selectedImage.setImageDrawable(context.getResources().getDrawable(R.drawable.set_icon_f));
        } else {
            viewHolder.selectedImage.setImageDrawable(context.getResources().getDrawable(R.drawable.set_icon));
        }

        viewHolder.selectedImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                /**
                 *监听事件
                 */
                List<Object> list = new ArrayList<>();
                list.add(v);
                MobileDispatcher.monitorListener(list, "com/lanvezo/app/adapter/Downloading2Adapter$1", "onClick", "onClick(Landroid/view/View;)V");


                // Reports the inverted selection for this position; the icon changes only after
                // the caller updates the file and the row is bound again.
                if (listener != null) {
                    listener.onSelectChanged(position, !file.isSelected());
                }
            }
        });

        // The file name without its extension is both the base label and the base name of the
        // thumbnail file.
        String filePathWithoutExtension = StringUtil.removeExtension(downloadFileInfo.getFileName());

        viewHolder.fileNameText.setText(filePathWithoutExtension);


        String filePath = downloadFileInfo.getTempFilePath();
        // DownloadFileUtils.getEpisodeNumber reads a number from the temp file path. -1 and 0 get
        // no suffix, and any other value is appended as an episode, e.g. 5 gives "name 第5集".
        int point = DownloadFileUtils.getEpisodeNumber(filePath);
        if (point != -1 && point != 0) {
            viewHolder.fileNameText.setText(filePathWithoutExtension + " 第" + String.valueOf(point) + "集");
        }

        String thumfile = null;
        File tempFile = new File(filePath);
        // With 0 the thumbnail is name.png in the temp file's own directory, and with any other
        // value except -1 it is one level higher. For a temp file /a/b/c/x.tmp named x, 0 gives
        // /a/b/c/x.png and 5 gives /a/b/x.png. With -1 no path is built and thumfile stays null.
        if (point != -1 && point == 0) {

            thumfile = tempFile.getParent() + File.separator + filePathWithoutExtension + ".png";
        } else if (point != -1 && point != 0) {
            thumfile = tempFile.getParentFile().getParent() + File.separator + filePathWithoutExtension + ".png";
        }
        // A missing thumbnail clears the icon so a recycled row does not keep another download's
        // image.
        if (DownloadFileUtils.fileExists(thumfile)) {
            ImageLoader.displayImage(thumfile, viewHolder.iconImage);
        } else {
            viewHolder.iconImage.setImageDrawable(null);
        }

        // ProgressBar takes int values, so sizes beyond Integer.MAX_VALUE are scaled down
        long fileSize = downloadFileInfo.getFileSizeLong();
        long downloadedSize = downloadFileInfo.getDownloadedSizeLong();
        int progressMax = (int) fileSize;
        int progressCur = (int) downloadedSize;
        // p is how many times the file size exceeds the int range. Example: fileSize 4294967294
        // gives p = 2.0, so max becomes Integer.MAX_VALUE and 1000000000 downloaded bytes map to
        // progress 500000000. Sizes up to Integer.MAX_VALUE give p <= 1 and are used unscaled.
        double p = fileSize / (double) Integer.MAX_VALUE;
        if (p > 1) {
            progressMax = Integer.MAX_VALUE;
            progressCur = (int) (downloadedSize / p);
        }
        viewHolder.progressBar.setMax(progressMax);
        viewHolder.progressBar.setProgress(progressCur);

        // 文件大小
        double downloadedMb = downloadFileInfo.getDownloadedSizeLong() / (float) 1024 / (float) 1024;
        final double fileSizeMb = downloadFileInfo.getFileSizeLong() / (float) 1024 / (float) 1024;
        // 下载量/文件总大小
        viewHolder.downloadSizeText.setText(((float) Math.round(downloadedMb * 100)) / 100 + "M/");
        viewHolder.totalSizeText.setText(((float) Math.round(fileSizeMb * 100)) / 100 + "M");
        // Percent with two decimals: a third downloaded gives 33.333 * 100 = 3333.3, which rounds
        // to 3333 and is shown as "33.33%".
        viewHolder.percentText.setText(((float) Math.round((downloadedMb / fileSizeMb) * 100 * 100)) / 100 + "%");

        // 状态
        viewHolder.statusText.setVisibility(View.GONE);
        // Each status value sets the state icon and speed text. 2, 3 and 9 share the downloading
        // icon with a fixed "0.0KB/s", while 4 shows the speed stored on the DownloadingFile.
        switch (downloadFileInfo.getStatus()) {
            case 1:
                viewHolder.stateImage.setImageResource(R.drawable.state_waiting);
                viewHolder.speedText.setText("等待下载");
                break;

            case 2:
            case 3:
            case 9:
                viewHolder.stateImage.setImageResource(R.drawable.state_downloading);
                viewHolder.speedText.setText("0.0KB/s");
                break;

            case 4:
                viewHolder.stateImage.setImageResource(R.drawable.state_downloading);
                viewHolder.speedText.setText(file.getDownloadSpeed());
                break;

            case 5:
                // This status changes no views here and requests another refresh of the whole
                // list.
                notifyDataSetChanged();
                break;

            case 7:
                // The error text comes from the error info stored on the DownloadingFile.
                viewHolder.statusText.setText(file.getErrorInfo());
                viewHolder.statusText.setVisibility(View.VISIBLE);
                viewHolder.stateImage.setImageResource(R.drawable.state_error);
                viewHolder.speedText.setText("下载出错");
                break;

            case 6:
                viewHolder.stateImage.setImageResource(R.drawable.state_paused);
                viewHolder.speedText.setText("暂停");
                break;

            case 8:
                // 缓存的文件不存在了！
                viewHolder.downloadSizeText.setText("");
                viewHolder.speedText.setText("下载出错");
                viewHolder.statusText.setText("缓存的文件不存在");
                viewHolder.statusText.setVisibility(View.VISIBLE);
                viewHolder.stateImage.setImageResource(R.drawable.state_error);
                break;

            case 0:
                // The message tells the user the item cannot be downloaded and should be deleted
                // and downloaded again.
                viewHolder.statusText.setText("无法下载，请删除后重新下载");
                viewHolder.statusText.setVisibility(View.VISIBLE);
                viewHolder.stateImage.setImageResource(R.drawable.state_error);
                viewHolder.speedText.setText("下载出错");
                break;

            default:
                break;
        }

        return convertView;
    }

    static class ViewHolder {
        ImageView selectedImage;
        LinearLayout itemLayout;
        ImageView iconImage;
        ImageView stateImage;
        TextView fileNameText;
        ProgressBar progressBar;
        TextView downloadSizeText;
        TextView totalSizeText;
        TextView percentText;
        TextView statusText;
        TextView speedText;
    }

    /**
     * Same contract as the other download lists: the position plus the selection the user asked
     * for.
     */
    public interface OnDownloadingSelectListener {

        public void onSelectChanged(int position, boolean selected);
    }

    // 根据downloadItem的创建时间来排序
    class CreateTimeComparator implements Comparator<DownloadingFile> {
        @Override
        public int compare(DownloadingFile lhs, DownloadingFile rhs) {
            return compareByCreateTime(lhs, rhs);
        }

        /**
         * Both files need a non-null DownloadFileInfo, whose create datetime string is parsed with
         * StringUtil.DATETIME_PATTERN into a long.
         */
        public int compareByCreateTime(DownloadingFile lhs, DownloadingFile rhs) {

            DownloadFileInfo lhsInfo = lhs.getDownloadFileInfo();
            DownloadFileInfo rhsInfo = rhs.getDownloadFileInfo();

            long lhsTime = StringUtil.parseDateTime(lhsInfo.getCreateDatetime(), StringUtil.DATETIME_PATTERN);
            long rhsTime = StringUtil.parseDateTime(rhsInfo.getCreateDatetime(), StringUtil.DATETIME_PATTERN);

            // Long.compare is negative when lhs is earlier, so the earliest-created download sorts
            // first; Collections.sort is stable, so equal times keep their order.
            return Long.compare(lhsTime, rhsTime);
        }
    }
}
