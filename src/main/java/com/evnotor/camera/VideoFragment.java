/*
 * Shows the .MP4 videos found under a folder on external storage as a list with thumbnails. The
 * user can play a video, share or delete one from a long-press dialog, or switch to an edit mode
 * where rows are marked and deleted together. onCreateView builds the view once and wires the
 * listeners; onResume rescans the folder into the shared list and installs a fresh adapter, which
 * sorts that list by date; onActivityResult rescans when playback returns. Adapter, click handlers
 * and delete code all work on the same list, so each removal is followed by notifyDataSetChanged.
 * The static editflag holds the edit mode, and the adapter reads it when drawing rows.
 */
package com.evnotor.camera;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.evnotor.camera.base.BaseFragment;
import com.evnotor.camera.bean.Video;
import com.evnotor.camera.util.Util;
import com.evnotor.camera.util.VideoComparatorByDate;
import com.evnotor.camera.widget.CustomDialog;
import com.serenegiant.utils.PermissionCheck;

import java.io.File;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the .MP4 files under the WiFi-Evnotor folder. In edit mode several files can be marked
 * and deleted together.
 */
public class VideoFragment extends BaseFragment {
    /**
     * The same object is handed to MyAdapter, so adapter positions equal indexes here, and changes
     * show only after notifyDataSetChanged.
     */
    private List<Video> list = new ArrayList<Video>();
    private MyAdapter filesAdapter;
    private ListView lvFiles;
    private AlertDialog.Builder dialog;
    private CustomDialog pressFileDialog;
    private final String FILES_PATH = "/WiFi-Evnotor/";
    private View view;
    private View footer;
    private ImageView recycle;
    private ImageView ivDel;
    private TextView tvAll;
    private TextView tvCancel;
    private final int page_number = 12;
    /**
     * Remembers whether the last press of "all" marked every row; only all() flips it, so chMod
     * does not reset it.
     */
    private boolean isAll;
    /**
     * Being static, this value is shared by every instance of this fragment and survives the
     * fragment being recreated.
     */
    public static boolean editflag;


    // 初始化 删除提示框
    private void setupDialog() {
        dialog = new AlertDialog.Builder(getActivity());
        dialog.setMessage(R.string.del_videos_msg);
        dialog.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //  实现批量删除
                List<Video> delList = new ArrayList<Video>();
                // Iterates over a copy, because removing from list while looping over it directly
                // would throw ConcurrentModificationException.
                delList.addAll(list);
                for (Video video : delList) {
                    if (video.delstate) {
                        File file = new File(video.filepath);
                        // A file that fails to delete keeps both its row and its mark, so it stays
                        // selected for another try.
                        if (file.delete()) {
                            list.remove(video);
                        }
                    }
                }
                filesAdapter.notifyDataSetChanged();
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
     * 更改编辑状态
     */
    private void chMod() {
        // In edit mode the recycle icon hides and delete, all and cancel appear; leaving edit mode
        // reverses this, and the adapter redraws to show or hide the marks.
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
        filesAdapter.notifyDataSetChanged();
    }

    public void cancel(View v) {
        chMod();
    }

    public void del(View v) {
        dialog.show();
    }

    public void all(View v) {
        // If isAll is true, every mark is cleared; otherwise every row is marked. For example, the
        // first press marks all, the second clears all. Marks toggled by tapping rows are not
        // counted, so after marking all and unmarking one row, the next press clears the rest.
        for (Video video : list) {
            if (isAll) video.delstate = false;
            else video.delstate = true;
        }
        isAll = !isAll;
        filesAdapter.notifyDataSetChanged();
    }


    static VideoFragment newInstance(String s) {
        VideoFragment f = new VideoFragment();
        Bundle b = new Bundle();
        b.putString("hello", s);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sendAppViewTracker("VideoFragment");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Rescans for any request code, since the played file may have changed; it sorts here
        // because the existing adapter is kept rather than rebuilt.
        list.clear();
        ArrayList<Video> videos=new ArrayList<>();
        getVideos(videos, getPath(), ".MP4");
        list.addAll(videos);
        Collections.sort(list, new VideoComparatorByDate());
        filesAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns the cached view so listeners and the dialog are set up only on the first call.
        if (view != null) return view;
        view = inflater.inflate(R.layout.fragment_video, container, false);
        String sdCardStatus = Environment.getExternalStorageState();
        // Without mounted storage no views are looked up and no listeners are set; onResume checks
        // lvFiles to detect this.
        if (sdCardStatus.equals(Environment.MEDIA_MOUNTED)) {
            lvFiles = (ListView) view.findViewById(R.id.listFiles1);
            recycle = (ImageView) view.findViewById(R.id.recycle);
            ivDel = (ImageView) view.findViewById(R.id.del);
            tvAll = (TextView) view.findViewById(R.id.all);
            tvCancel = (TextView) view.findViewById(R.id.cancel);
            setupDialog();
            //图片和录像列表 的点击事件处理
            lvFiles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {   //item的点击事件
                    // The position indexes list directly, because the adapter wraps that same
                    // list.
                    Video video = list.get(position);
                    if (editflag) {
                        video.delstate = !video.delstate;
                        filesAdapter.notifyDataSetChanged();
                    } else {
                        //打开视频播放窗口
                        String path = list.get(position).filepath;
                        Log.d("Video", String.format("file %s existed: %b", path, new File(path).exists()));
                        Intent intent = new Intent(getActivity(), CustomVideoPlayActivity.class);
                        intent.putExtra("path", path);
                        intent.putExtra("title", list.get(position).delstate);
                        Log.d("Video", "start Activity");
                        // The result comes back to onActivityResult, which refills the list
                        // whatever the result.
                        startActivityForResult(intent, 1);
                        Log.d("Video", "Activity started");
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
                public void onClick(View v) {
                    del(v);
                }
            });
            tvAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    all(v);
                }
            });
            tvCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancel(v);
                }
            });

            //set long click事件
            lvFiles.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view,
                                               final int position, long id) {
                    //打开文件删除对话框
                    final String path = list.get(position).filepath;
                    final File file = new File(path);
                    final String name = file.getName();
                    // The dialog shows the file name; its listener handles delete and share,
                    // telling them apart by the id of the clicked view.
                    pressFileDialog = CustomDialog.createpressFileDialog(getActivity(),
                            name, new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    pressFileDialog.dismiss();
                                    switch (v.getId()) {
                                        case R.id.file_delete:
                                            try {
                                                // Removes by the position captured when the long
                                                // press began, and only once the file is deleted.
                                                if (file.delete()) list.remove(position);
                                                filesAdapter.notifyDataSetChanged();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            break;
                                        case R.id.file_share:
                                            Intent intent = new Intent(Intent.ACTION_SEND);
                                            intent.setType("video/*");
                                            // FileProvider turns the file into a content URI under
                                            // the given authority and throws
                                            // IllegalArgumentException if the file is outside its
                                            // configured paths.
                                            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(), "com.evnotor.camera.fileprovider", file));
                                            // Lets the receiving app read the content URI without
                                            // storage permission of its own.
                                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                            startActivity(
                                                    Intent.createChooser(
                                                            intent,
                                                            getActivity().getTitle()));
                                            break;
                                    }
                                }
                            });
                    pressFileDialog.show();
                    // Consumes the long press, so the row's click (the player) does not follow it.
                    return true;
                }
            });
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without mounted storage the list view was never looked up, so there is nothing to fill.
        if (lvFiles == null) return;
        list.clear();
        // Fills the shared list directly; the new adapter's constructor then sorts it in place.
        getVideos(list, getPath(), ".MP4");
        filesAdapter = new MyAdapter(list);
        lvFiles.setAdapter(filesAdapter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the reference to the long-press dialog along with the fragment.
        pressFileDialog = null;
    }

    /**
     * 遍历目录里面的所有视频文件
     *
     * @param list
     * @param path
     * @param suffix
     */
    private void getVideos(final List<Video> list, String path, String suffix) {
        // Without read permission, it asks MainActivity to request it and returns, leaving the
        // list unchanged for this scan.
        if (!PermissionCheck.hasReadExternalStorage(getActivity())) {
            MainActivity.requestPermission();
            return;
        }
        File file = new File(path);
        if (file.isFile()) {
            // The suffix match is case-sensitive, so a name ending in lowercase ".mp4" is skipped.
            // For /sdcard/WiFi-Evnotor/front/a.MP4 the second argument is "From:front", the name
            // of the parent folder.
            if (file.getName().endsWith(suffix)) {
                list.add(new Video(path, "From:" + file.getParentFile().getName(), Util.dateFormat(new Date(file.lastModified()))));
            }
        } else if (file.isDirectory()) {
            File[] listFiles = file.listFiles();
            for (File childFile : listFiles) {
                // Folders named temp or audio are skipped at every depth, along with everything
                // under them.
                if(childFile.getName().equals("temp") || childFile.getName().equals("audio"))   //过滤temp和audio目录
                    continue;
                getVideos(list, childFile.getAbsolutePath(), suffix);
            }
        }

    }

    /**
     * 获得文件路径
     *
     * @return 返回文件路径
     */
    private String getPath() {
        // For example, a storage root of /sdcard gives /sdcard/WiFi-Evnotor/.
        return Environment.getExternalStorageDirectory().getAbsolutePath()
                + FILES_PATH;
    }

    private class MyAdapter extends BaseAdapter {
        private List<Video> videos;

        public MyAdapter(List<Video> videos) {
            // Sorts the caller's list in place, so the fragment's indexes stay equal to adapter
            // positions.
            Collections.sort(videos, new VideoComparatorByDate());
            this.videos = videos;
        }

        @Override
        public int getCount() {
            return videos.size();
        }

        @Override
        public Object getItem(int position) {
            return videos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Inflates a row only when no recycled view is offered; the holder keeps the child
            // views so later reuse skips findViewById.
            if (convertView == null) {
                convertView = View.inflate(getActivity(), R.layout.item_del_video, null);
                holder = new ViewHolder();
                holder.img = (ImageView) convertView.findViewById(R.id.video_img);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.info = (TextView) convertView.findViewById(R.id.info);
                holder.state = (ImageView) convertView.findViewById(R.id.state);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Video video = videos.get(position);
            // Glide loads the row thumbnail from the video file's path.
            Glide.with(getActivity()).load(video.filepath).into(holder.img);
            holder.title.setText(video.title);
            holder.info.setText(video.info);
            // The check mark is visible only in edit mode on a marked row; it is set to GONE
            // explicitly because a recycled row keeps its earlier visibility.
            if (editflag) {
                if (video.delstate) {
                    holder.state.setVisibility(View.VISIBLE);
                }else holder.state.setVisibility(View.GONE);
            } else holder.state.setVisibility(View.GONE);
            return convertView;
        }

        class ViewHolder {
            ImageView img;
            TextView title;
            TextView info;
            ImageView state;
        }
    }
}
