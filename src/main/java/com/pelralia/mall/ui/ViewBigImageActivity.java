/*
 * Full-screen image viewer. The launching Intent gives a list of ImageDetailInfo under imageuri, a
 * start index under code and a display type under selet, and a ViewPager shows each image through
 * ImagePagerAdapter, which loads it with Glide into a zoomable PhotoView. The page listener keeps
 * the counter, the caption and currentIndex in step with the shown page. The save button downloads
 * the current image through Glide on a worker thread, then on the UI thread decodes it, writes it
 * as a JPEG into a folder on external storage and registers it with the media store. Tapping a
 * photo or pressing back closes the viewer with an exit animation.
 */
package com.pelralia.mall.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.pelralia.mall.R;
import com.pelralia.mall.model.ImageDetailInfo;
import com.pelralia.mall.view.ToastUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutionException;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ViewBigImageActivity extends FragmentActivity implements
        ViewPager.OnPageChangeListener, PhotoViewAttacher.OnPhotoTapListener {
    ViewPager viewPager;
    ImagePagerAdapter adapter;
    /**
     * Start index from the code extra; currentIndex starts at this value and then follows the
     * pager.
     */
    int position;

    /**
     * 图片列表
     */
    List<ImageDetailInfo> images;
    TextView pageCountText, imageNameText;
    private TextView saveButton;
    /**
     * Display type from the selet extra; only value 2 fills the page counter at start, while
     * onPageSelected updates it for any type.
     */
    int selectType;

    /**
     * 当前显示图片的下标
     */
    private int currentIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_big_image);
        initViews();
    }

    /**
     * 保存图片至手机相册
     */
    public static boolean saveImageToGallery(Context context, Bitmap bitmap) {
        // If the folder cannot be created, opening the file below throws FileNotFoundException, an
        // IOException, and the method returns false.
        File appDir = new File(Environment.getExternalStorageDirectory(), "样例小店");
        if (!appDir.exists()) {
            appDir.mkdir();
        }
        // The name is the current time in milliseconds, so a save in a later millisecond gets a
        // new file rather than overwriting an earlier one.
        String fileName = System.currentTimeMillis() + ".jpg";
        File file = new File(appDir, fileName);
        try {
            FileOutputStream fos = new FileOutputStream(file);
            // Quality 100 is the highest JPEG quality setting, so the file keeps as much detail as
            // JPEG allows.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
            // Returning false makes the caller skip its success toast.
            return false;
        }
        try {
            // Throws FileNotFoundException when the written file cannot be read back, which is
            // only logged: the file is still in the folder.
            MediaStore.Images.Media.insertImage(context.getContentResolver(),
                    file.getAbsolutePath(), fileName, null);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // The scan broadcast asks the media scanner to index the new file; it is sent even when
        // insertImage failed, and the method then reports success.
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + file.getAbsoluteFile())));
        return true;
    }

    /**
     * 下载图片
     */
    private String downloadImage(String imgPath) {
        // downloadOnly returns a FutureTarget whose get() blocks until Glide has the file, so this
        // must run off the UI thread, as the save button's worker thread does.
        com.bumptech.glide.request.FutureTarget<File> target = Glide.with(this)
                .load(imgPath)
                .downloadOnly(500, 500);
        try {
            File imageFile= target.get();
            return imageFile.getAbsolutePath();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            return null;
        }

    }

    private void initViews() {
        // 页数文字
        pageCountText = (TextView) findViewById(R.id.very_image_viewpager_text);

        // 初始化保存按钮
        saveButton = (TextView) findViewById(R.id.tv_save_big_image);

        viewPager = (ViewPager) findViewById(R.id.very_image_viewpager);
        imageNameText = (TextView) findViewById(R.id.tv_image_name);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // This toast shows even when the address check below rejects the image.
                ToastUtil.show(getApplicationContext(), "开始下载图片");
                // currentIndex is read here on the UI thread and again on the worker thread below,
                // so a page change between the two reads saves the image that is current at the
                // second read.
                if (TextUtils.isEmpty(images.get(currentIndex).getImg())) {
                    ToastUtil.show(getApplicationContext(), "图片地址无效，无法下载");
                    return;
                }
                // Default options decode the file at full size with no sampling.
                final BitmapFactory.Options options=new BitmapFactory.Options();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final String path = downloadImage(images.get(currentIndex).getImg());

                       // Decoding, saving and toasting happen on the UI thread. If the path or the
                       // decoded bitmap is null, or the file cannot be written, no further message
                       // is shown.
                       runOnUiThread(new Runnable() {
                           @Override
                           public void run() {
                               if(path!=null){
                                   Bitmap bitmap = BitmapFactory.decodeFile(path, options);
                                   if(bitmap!=null){
                                       if (saveImageToGallery(ViewBigImageActivity.this,bitmap)) {
                                           ToastUtil.show(getApplicationContext(), "已保存至"+Environment.getExternalStorageDirectory().getAbsolutePath()+"/样例小店");
                                       }
                                   }
                               }

                           }
                       });
                    }
                }).start();

            }
        });
        Bundle bundle = this.getIntent().getExtras();
        // getExtras() must not be null and must hold imageuri, and position must be a valid index
        // into that list, since get(position) below uses it.
        position = bundle.getInt("code");

        //图片的选择类型
        selectType = bundle.getInt("selet");
        // The list travels as a Serializable extra, so the caller must put a serializable List
        // under imageuri.
        images = (List<ImageDetailInfo>) bundle.getSerializable("imageuri");
        Log.d("mall", images.toString());
        adapter = new ImagePagerAdapter();
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(position);
        // The listener is attached only after setCurrentItem, so no onPageSelected fires for the
        // start page; currentIndex, the counter and the name are set by hand instead.
        currentIndex = position;
        viewPager.setOnPageChangeListener(this);
        // 禁止滑动
        viewPager.setEnabled(false);
        // 根据类型显示对应的界面
        if (selectType == 2) {
            pageCountText.setText((position + 1) + " / " + images.size());
        }
        if (!TextUtils.isEmpty(images.get(position).getName())) {
            imageNameText.setVisibility(View.VISIBLE);
            imageNameText.setText(images.get(position).getName());
        } else {
            imageNameText.setVisibility(View.GONE);
        }

    }

    /**
     * Builds one page per image on demand; each page inflates its own layout with a spinner that
     * stays visible until Glide reports success or failure.
     */
    class ImagePagerAdapter extends PagerAdapter {
        LayoutInflater inflater = getLayoutInflater();

        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            final View imageLayout = inflater.inflate(
                    R.layout.viewpager_very_image, view, false);
            final PhotoView imageView = (PhotoView) imageLayout
                    .findViewById(R.id.zoom_image_view);
            final ProgressBar spinner = (ProgressBar) imageLayout
                    .findViewById(R.id.loading);

            // getItemAt returns Object, so the result is cast back to ImageDetailInfo.
            String img = ((ImageDetailInfo) getItemAt(position)).getImg();

            spinner.setVisibility(View.VISIBLE);
                spinner.setClickable(false);
                // An empty address skips Glide and shows the failure image at once.
                if (TextUtils.isEmpty(img)) {
                    imageView.setImageResource(R.mipmap.load_fail);
                    imageView
                            .setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                    spinner.setVisibility(View.GONE);
                } else {
                    Glide
                            .with(ViewBigImageActivity.this)
                            .load(img)
                            .listener(new com.bumptech.glide.request.RequestListener<Drawable>() {
                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                    imageView.setImageResource(R.mipmap.load_fail);
                                    imageView
                                            .setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                                    spinner.setVisibility(View.GONE);
                                    // Returning true tells Glide the failure is handled, so it
                                    // does not pass the failure on to the target.
                                    return true;
                                }

                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                                    spinner.setVisibility(View.GONE);

                                    // Compares the view's current height with the display height:
                                    // a taller view crops to fill, any other fits the whole image.
                                    if(imageView.getHeight()>getWindowManager().getDefaultDisplay().getHeight()){
                                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                    }else {
                                        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                    }
                                    // Returning false lets Glide set the drawable on the view
                                    // itself.
                                    return false;
                                }
                            })
                            .into(imageView);
                }

            // A tap on the photo reaches onPhotoTap, which closes the viewer.
            imageView.setOnPhotoTapListener(ViewBigImageActivity.this);
            // The returned layout is the page's key object, so isViewFromObject matches it by
            // identity and destroyItem removes that same view.
            view.addView(imageLayout, 0);
            return imageLayout;
        }

        @Override
        public int getCount() {
            // A null list and an empty list both give 0 pages.
            return images != null && images.size() != 0 ? images.size() : 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        Object getItemAt(int position) {
            return images.get(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int index) {
        // The counter is 1-based: index 2 in a list of 5 images shows "3 / 5".
        pageCountText.setText((index + 1) + " / " + images.size());
        if (!TextUtils.isEmpty(images.get(index).getName())) {
            imageNameText.setVisibility(View.VISIBLE);
            imageNameText.setText(images.get(index).getName());
        } else {
            imageNameText.setVisibility(View.GONE);
        }
        // The save button downloads the image at currentIndex, so it must follow the selected
        // page.
        currentIndex = index;
    }

    @Override
    public void onPhotoTap(View view, float x, float y) {
        // Calling overridePendingTransition after finish sets the exit: 0 means no enter animation
        // for the screen below, and out_from_center animates this one leaving.
        finish();
        overridePendingTransition(0, R.anim.out_from_center);
    }

    /**
     * Taps outside the photo do nothing, so the viewer stays open.
     */
    public void onOutsidePhotoTap() {
    }

    @Override
    public void onBackPressed() {
        // finish and the exit animation are set before super.onBackPressed, so this back press
        // closes the viewer with out_from_center.
        finish();
        overridePendingTransition(0, R.anim.out_from_center);
        super.onBackPressed();
    }
}
