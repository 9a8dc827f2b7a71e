/*
 * Binds Photo objects to grid cells. Glide loads each photo's image from photo.filepath. A tick
 * overlay is visible only while the static PhotoFragment.editflag is set and the photo's delstate
 * is true. The list is the caller's own, so marks or removals appear once the grid redraws.
 */
package com.evnotor.camera.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.evnotor.camera.PhotoFragment;
import com.evnotor.camera.R;
import com.evnotor.camera.bean.Photo;

import java.util.List;

/**
 * Grid of the photos tab. In edit mode (PhotoFragment.editflag) a tick marks each photo chosen
 * for deletion.
 */
public class PhotoAdapter extends BaseAdapter {
    private Context context;
    private List<Photo> photos;

    public PhotoAdapter(Context context, List<Photo> photos) {
        this.context = context;
        this.photos = photos;
    }

    @Override
    public int getCount() {
        return photos.size();
    }

    @Override
    public Object getItem(int position) {
        return photos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so a photo's id changes when an earlier photo is removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled cell reuses the holder kept in its tag, which saves both findViewById lookups
        // on every scroll.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_photo, null);
            holder = new ViewHolder();
            holder.img = (ImageView) convertView.findViewById(R.id.photo_img);
            holder.tick = (ImageView) convertView.findViewById(R.id.photo_tick);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Photo photo = photos.get(position);
        Glide.with(context).load(photo.filepath).into(holder.img);
        // The tick is set in both branches because a recycled cell may still show the tick of the
        // photo it held before.
        if (PhotoFragment.editflag && photo.delstate) {
            holder.tick.setVisibility(View.VISIBLE);
        } else {
            holder.tick.setVisibility(View.GONE);
        }
        return convertView;
    }

    static class ViewHolder {
        ImageView img;
        ImageView tick;
    }
}
