/*
 * Full-screen, swipeable viewer for the same .jpg photos the grid shows, opened at the index
 * passed in the "path" extra. It rescans the folder into its own static fileList and pages through
 * it with an adapter that creates a zoomable view per page and loads the image into it with Glide.
 * A rotate button turns the current page in 90-degree steps, and changing page resets the
 * rotation.
 */
package com.evnotor.camera;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.evnotor.camera.adapter.PhotoViewPager;
import com.evnotor.camera.base.BaseActivity;
import com.evnotor.camera.bean.Photo;
import com.evnotor.camera.util.PhotoComparatorByDate;

import io.vov.vitamio.utils.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import uk.co.senab.photoview.PhotoView;

public class PicActivity extends BaseActivity {
    private final String                FILES_PATH = "/WiFi-Evnotor/";
    /**
     * Static list filled in onCreate; the adapter reads both its page count and its image paths
     * from it.
     */
    public final static List<Photo>     fileList = new ArrayList<>();
    private ImagePagerAdapter           mAdapter;
    private PhotoViewPager              mPager;
    private PicActivity                 mContext;
    private int                         selectedPage;
    private int                         position = 0;
    /**
     * Rotation in degrees of the page on screen, kept to 0, 90, 180 or 270.
     */
    private int currentRotation;
    private ImageView                   rotate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any exception during setup is only printed, which can leave the screen partly set up.
        try {
            setContentView(R.layout.activity_pic);
            mContext = this;
            mPager = (PhotoViewPager) findViewById(R.id.pager);
            rotate = (ImageView) findViewById(R.id.del);
            ImageView iv_back = (ImageView) findViewById(R.id.back);
            // Cleared first so that reopening the viewer does not add the photos a second time.
            fileList.clear();
            getPhotos(fileList, getPath(), ".jpg");
            Log.d("=======", fileList.toString());
            mAdapter = new ImagePagerAdapter();
            // The adapter is set before setCurrentItem, because the pager needs its page count
            // before it can move to the requested page.
            mPager.setAdapter(mAdapter);
            currentRotation = 0;
            Intent intent = getIntent();
            if (intent != null) {
                // Defaults to the first photo when the extra is absent.
                position = intent.getIntExtra("path", 0);
                mPager.setCurrentItem(position);
            }

            mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrollStateChanged(int state) {
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    // Each new page starts unrotated, so the next rotate press turns it to 90.
                    currentRotation = 0;
                    selectedPage = position;
                }

            });
            rotate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Steps through 90, 180 and 270; from 270 the sum reaches 360 and wraps to 0.
                    currentRotation += 90;
                    if (currentRotation == 360) {
                        currentRotation = 0;
                    }
                    ((PhotoView) mAdapter.getPrimaryItem()).setPhotoViewRotation(currentRotation);
                }
            });
            iv_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class ImagePagerAdapter extends PagerAdapter {
        /**
         * The view most recently passed to setPrimaryItem; it is null until the pager first calls
         * that method.
         */
        private View mCurrentView;

        @Override
        public int getCount() {
            return fileList.size();
        }

        public View getPrimaryItem() {
            return mCurrentView;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            mCurrentView = (View) object;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key object, so an identity check
            // is enough.
            return view == object;
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            // Creates a new zoomable view for each page the pager needs; destroyItem removes it
            // from the container when the page is dropped.
            PhotoView photoView = new PhotoView(getApplicationContext());
            try {
                Log.d("picPath", fileList.get(position).filepath);
                Glide.with(mContext).load(fileList.get(position).filepath).into(photoView);
                container.addView(photoView, ViewPager.LayoutParams.MATCH_PARENT, ViewPager.LayoutParams.MATCH_PARENT);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return photoView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

    }

    /**
     * Same recursive scan as the grid's: it skips "temp" entries and sorts by
     * PhotoComparatorByDate, but it does not check storage permission first.
     */
    private void getPhotos(List<Photo> photos, String path, String type) {
        File file = new File(path);
        if (file.isFile()) {
            if (file.getName().endsWith(type))
                photos.add(new Photo(path, false));
        } else if (file.isDirectory()) {
            File[] listFiles = file.listFiles();
            for (File childFile : listFiles) {
                if (!childFile.getName().equals("temp")) {
                    getPhotos(photos, childFile.getAbsolutePath(), type);
                }
            }
        }

        Collections.sort(photos, new PhotoComparatorByDate());
    }

    /**
     * Same root as the grid uses, so the index passed from the grid lines up with this list.
     */
    private String getPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + FILES_PATH;
    }
}
