/*
 * Shows every .jpg found under a folder on external storage as a grid, and lets the user delete
 * photos in bulk or one at a time, share a single photo, or open one full screen. The view is
 * inflated once and cached. Each resume rescans the folder into the static list and builds a new
 * adapter on it. Tapping the trash icon toggles edit mode, where taps mark photos instead of
 * opening them and the dialog built by setupDialog deletes the marked ones. Returning from the
 * full-screen viewer rescans again, so deletions made there show up.
 */
package com.evnotor.camera;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.evnotor.camera.adapter.PhotoAdapter;
import com.evnotor.camera.base.BaseFragment;
import com.evnotor.camera.bean.Photo;
import com.evnotor.camera.util.PhotoComparatorByDate;
import com.evnotor.camera.util.Util;
import com.evnotor.camera.widget.CustomDialog;
import com.serenegiant.utils.PermissionCheck;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PhotoFragment extends BaseFragment {
    /**
     * Folder under the external storage root that getPath appends; both this fragment and
     * PicActivity scan from it.
     */
    private final String    FILES_PATH = "/WiFi-Evnotor/";
    private CustomDialog    pressFileDialog;
    private final int       page_number = 15;
    /**
     * Static and shared, so it keeps its contents across fragment instances; it is cleared and
     * refilled on each resume and each activity result.
     */
    public final static List<Photo> list = new ArrayList<>();
    /**
     * True while the grid is in selection mode; chMod flips it, and the grid's item click reads it
     * to choose between marking and opening.
     */
    public static boolean   editflag = false;
    private AlertDialog.Builder     dialog;

    private ImageView       recycle;
    private ImageView       ivDel;
    private TextView        tvAll;
    private TextView        tvCancel;
    private GridView        gridView;
    private PhotoAdapter    photoAdapter;
    /**
     * Remembers whether the last press of "all" marked or unmarked everything, so the next press
     * does the opposite.
     */
    private boolean         isAll = false;
    private boolean         loadfinish = true;
    private View            view;

    /**
     * Builds, but does not show, the confirmation dialog for bulk delete; del() shows it later.
     */
    private void setupDialog() {
        dialog = new AlertDialog.Builder(getActivity());
        dialog.setMessage(R.string.del_photos_msg);
        dialog.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Loops over a copy, because removing from list while a for-each runs over it
                // would throw ConcurrentModificationException.
                List<Photo> photoList = new ArrayList<>();
                photoList.addAll(list);
                for (Photo photo : photoList) {
                    if (photo.delstate) {
                        // A photo leaves the list only if its file was really deleted; if deletion
                        // fails it stays listed and stays marked.
                        if (new File(photo.filepath).delete()) {
                            list.remove(photo);
                        }
                    }
                }
                photoAdapter.notifyDataSetChanged();
                dialog.dismiss();
            }
        });
        dialog.setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Stores the argument in the fragment's bundle under "hello".
     */
    static PhotoFragment newInstance(String param1) {
        PhotoFragment mPhotoFragment = new PhotoFragment();
        Bundle args = new Bundle();
        args.putString("hello", param1);
        mPhotoFragment.setArguments(args);
        return mPhotoFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sendAppViewTracker("PhotoFragment");
    }


    @Override
    public void onStart() {
        // Stores the screen size in Util's static fields before super.onStart, so it is in place
        // by the time the fragment starts.
        DisplayMetrics metric = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metric);
        Util.SCREENHEIGHT = metric.heightPixels;
        Util.SCREENWIDTH = metric.widthPixels;
        super.onStart();
    }

    private String getPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + FILES_PATH;
    }

    /**
     * Swaps the recycle icon for the delete, all and cancel controls, or back. The adapter is
     * notified afterwards so the grid redraws in the new mode.
     */
    private void chMod() {
        editflag = !editflag;
        if (editflag) {
            recycle.setVisibility(View.GONE);
            ivDel.setVisibility(View.VISIBLE);
            tvAll.setVisibility(View.VISIBLE);
            tvCancel.setVisibility(View.VISIBLE);
        } else {
            recycle.setVisibility(View.VISIBLE);
            ivDel.setVisibility(View.GONE);
            tvAll.setVisibility(View.GONE);
            tvCancel.setVisibility(View.GONE);
        }
        photoAdapter.notifyDataSetChanged();
    }

    public void cancel(View view) {
        chMod();
    }

    public void del(View view) {
        dialog.show();
    }

    /**
     * The first press marks every photo for deletion and the second unmarks them. For example,
     * with isAll false, all three photos get delstate true and isAll becomes true.
     */
    public void all(View view) {
        for (Photo photo : list) {
            if (isAll) {
                photo.delstate = false;
            } else {
                photo.delstate = true;
            }
        }
        isAll = !isAll;
        photoAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returning the cached view keeps the listeners and dialog from being set up a second time
        // when the view is recreated.
        if (view != null) {
            return view;
        }
        view = inflater.inflate(R.layout.fragment_photo, container, false);
        String state = Environment.getExternalStorageState();
        // If storage is not mounted, no widget is looked up, so gridView stays null and onResume
        // skips loading.
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            gridView = (GridView) view.findViewById(R.id.gridView);
            recycle = (ImageView) view.findViewById(R.id.recycle);
            ivDel = (ImageView) view.findViewById(R.id.del);
            tvAll = (TextView) view.findViewById(R.id.all);
            tvCancel = (TextView) view.findViewById(R.id.cancel);
            setupDialog();

            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View viewItem, int position, long id) {
                    // The position indexes the shared list, which the adapter was given, so the
                    // item tapped and the entry read are the same.
                    Photo data = list.get(position);
                    if (editflag) {
                        data.delstate = !data.delstate;
                        photoAdapter.notifyDataSetChanged();
                    } else {
                        Intent intent = new Intent(getActivity(), PicActivity.class);
                        // The "path" extra holds the grid index, not a path. PicActivity rescans
                        // the same folder with the same filter and sort, so the index points to
                        // the same photo as long as the folder has not changed.
                        intent.putExtra("path", position);
                        // Request code 1; onActivityResult reloads whatever code comes back.
                        startActivityForResult(intent, 1);
                    }
                }
            });

            recycle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chMod();
                }
            });

            ivDel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View viewItem) {
                    del(viewItem);
                }
            });

            tvAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View viewItem) {
                    all(viewItem);
                }
            });

            tvCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View viewItem) {
                    cancel(viewItem);
                }
            });

            gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                    String filepath = list.get(position).filepath;
                    final File file = new File(filepath);
                    String fileName = file.getName();
                    // Builds a dialog titled with the file name. Its buttons share one listener,
                    // which branches on the clicked view's id.
                    pressFileDialog = CustomDialog.createpressFileDialog(getActivity(), fileName, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            pressFileDialog.dismiss();
                            switch (v.getId()) {
                                case R.id.file_delete:
                                    // Removes by the position captured when the long press
                                    // happened, and only once the file is really deleted.
                                    if (file.delete()) {
                                        list.remove(position);
                                    }
                                    photoAdapter.notifyDataSetChanged();
                                    break;

                                case R.id.file_share:
                                    Intent intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("image/*");
                                    // Shares a content URI from the app's FileProvider rather than
                                    // a file path. The read-grant flag lets the receiving app open
                                    // it.
                                    intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(), "com.evnotor.camera.fileprovider", file));
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    startActivity(Intent.createChooser(intent, getActivity().getTitle()));
                                    break;
                            }
                        }
                    });

                    pressFileDialog.show();
                    return true;
                }
            });
        } else {
            Toast.makeText(getActivity(), R.string.no_sdcard, Toast.LENGTH_SHORT).show();
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without mounted storage the grid was never looked up, so there is nothing to fill.
        if (gridView == null) {
            return;
        }
        list.clear();
        getPhotos(list, getPath(), ".jpg");
        // A new adapter is built on each resume, so it always wraps the freshly filled list.
        photoAdapter = new PhotoAdapter(getActivity(), list);
        gridView.setAdapter(photoAdapter);
    }

    /**
     * Adds to photos every file under path whose name ends with type, walking subfolders
     * recursively and skipping any entry named "temp" at any depth. The suffix match is
     * case-sensitive, so "a.JPG" is not included. Without read permission it only asks for it and
     * adds nothing, which leaves the list empty after the caller cleared it.
     */
    private void getPhotos(List<Photo> photos, String path, String type) {
        if (!PermissionCheck.hasReadExternalStorage(getActivity())) {
            MainActivity.requestPermission();
        } else {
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

            // Sorts with PhotoComparatorByDate after each call, so the list is in that order once
            // the top-level call returns.
            Collections.sort(photos, new PhotoComparatorByDate());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        pressFileDialog = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        list.clear();
        getPhotos(list, getPath(), ".jpg");
        // The adapter still wraps the same static list, so notifying it is enough and no new
        // adapter is needed.
        photoAdapter.notifyDataSetChanged();
    }
}
