package com.syvovel.teamx.Storysaver;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.syvovel.teamx.R;

import java.io.File;
import java.util.List;

/**
 * Shows one thumbnail row for each StatusItem and works on the list passed in by the activity.
 */
public class StatusAdapter extends ArrayAdapter {
    List<StatusItem> statuses;
    Context context;
    LayoutInflater inflater;

    public static String[] DATA_COLUMNS = {
            MediaStore.Images.ImageColumns.DATA
    };
    public static String[] ID_COLUMNS = {
            MediaStore.Images.ImageColumns._ID
    };





    private class ViewHolder {
        ImageView thumbnail;
        LinearLayout container;
        RelativeLayout downloadButton;
        RelativeLayout videoIndicator;
    }

    public StatusAdapter(Context context, int resource, List objects) {
        super(context, resource, objects);
        this.context = context;
        // Keeps the caller's list rather than a copy, so removeStatus also changes the activity's
        // list, and positions in both match.
        this.statuses = objects;
        this.inflater = LayoutInflater.from(context);
    }

    public void removeStatus(StatusItem status) {
        statuses.remove(status);
        notifyDataSetChanged();
    }

    private SparseBooleanArray selectedItems = new SparseBooleanArray();

    @Override
    public View getView(final int position, View view, final ViewGroup parent) {
        final ViewHolder holder;
        // Rows are recycled. A new view and holder are made only when none is passed in.
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.list_item, null);
            holder.thumbnail = (ImageView) view.findViewById(R.id.Image);
             holder.videoIndicator = (RelativeLayout) view.findViewById(R.id.ll_of_image_2);
            holder.container = (LinearLayout) view.findViewById(R.id.ll_main);
            holder.downloadButton = (RelativeLayout) view.findViewById(R.id.RL_download);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        final String filePath = statuses.get(position).getPath();
        boolean fileExists = false;
        final boolean isVideo = statuses.get(position).getVideo();
        File file = new File("");
        if (filePath != null) {
            file = new File(filePath);
            if (file.exists()) fileExists = true;
        }
        // If the file is missing, the image is cleared so a recycled row shows no other status.
        if (fileExists) {
            if (isVideo) {
                // Video thumbnails are decoded on every bind. A null result clears the image.
                Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), MediaStore.Video.Thumbnails.MICRO_KIND);
                holder.thumbnail.setImageBitmap(thumbnail);
            } else {
                holder.thumbnail.setImageURI(Uri.fromFile(file));
            }
        } else {
            holder.thumbnail.setImageDrawable(null);
        }
        holder.videoIndicator.setVisibility(isVideo ? View.VISIBLE : View.GONE);
        holder.container.setBackgroundResource(R.drawable.shadow_nine);

        return view;
    }

    @Override
    public void remove(Object object) {
        removeStatus((StatusItem) object);
    }
}
