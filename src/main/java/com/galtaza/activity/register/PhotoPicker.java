/*
 * Obtains a picture from the camera or the gallery and saves it as a file under the file store's
 * cache directory. setActivity or setFragment must run first, since they set the store and
 * storageDir that every save path is built from. startCamera or pickImage then launches the
 * external screen, and the caller passes its result to handleActivityResult. The camera app writes
 * its shot straight to imageFile, while a gallery pick is copied by saveUriToFile after a size
 * check. Both routes share one target path, storageDir plus fileName, so each new picture replaces
 * the last one. Static helpers decode byte arrays, read EXIF rotation and rotate bitmaps.
 */
package com.galtaza.activity.register;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import com.galtaza.R;
import com.galtaza.log.Logger;
import com.galtaza.service.ServiceLocator;
import com.galtaza.service.file.FileCache;
import com.galtaza.util.CommonUtils;
import com.galtaza.util.FileNameUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 从照相机或相册获取图片，保存到文件缓存目录。<br>
 * <ul>
 * <li>先调用 setActivity 或 setFragment</li>
 * <li>需要时用 setSaveName 设置图片缓存名称</li>
 * <li>在 onActivityResult 中调用 handleActivityResult</li>
 * </ul>
 */
public class PhotoPicker {

    /**
     * Request codes passed to startActivityForResult; handleActivityResult uses them to tell which
     * launcher a result belongs to.
     */
    public static final int REQUEST_CAMERA = 123;// 照相机
    public static final int REQUEST_GALLERY = 456;// 相册获取
    protected static final String MIME_IMAGE = "image/*";

    protected Activity activity;
    protected Fragment fragment;
    protected String storageDir;
    /**
     * Target of the last startCamera call, returned by handleActivityResult for REQUEST_CAMERA; it
     * stays null if the camera was never started on this instance.
     */
    protected File imageFile;
    protected Handler handler;
    /**
     * fileName is the sanitised form of saveName and is the name used on disk, while saveName is
     * kept as given and passed to the file store's saveBitmap. Both start as temp.
     */
    protected String fileName = "temp";
    protected String saveName = "temp";
    protected FileCache fileManager;

    public static final int REQUEST_RESULT_OK = 0;

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
        // Caches the store and its cache path. Without this call or setFragment, storageDir stays
        // null, and building a File from it throws NullPointerException.
        fileManager = ServiceLocator.getInstance(activity.getApplicationContext()).getFileStore();
        storageDir = fileManager.getCacheDirPath();
    }

    public void setFragment(Fragment fragment, Activity activity) {
        // Only the fragment is kept; the activity argument is used just to reach the application
        // context, so the activity field keeps whatever it held before.
        this.fragment = fragment;
        fileManager = ServiceLocator.getInstance(activity.getApplicationContext()).getFileStore();
        storageDir = fileManager.getCacheDirPath();
    }

    public void setSaveName(String cName) {
        this.saveName = cName;
        this.fileName = FileNameUtil.toSafeName(cName);
    }

    /**
     * 启动相机
     */
    public void startCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File file_path = new File(storageDir);
        // Creates the cache directory if it is missing, so the camera app has somewhere to write.
        if (!file_path.exists()) {
            file_path.mkdirs();
        }
        imageFile = new File(storageDir, fileName);
        // EXTRA_OUTPUT makes the camera write the full picture to imageFile, so the result
        // Intent's data is not needed for REQUEST_CAMERA.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
        // An activity takes precedence over a fragment; with neither set, nothing is launched.
        if (activity != null) {
            activity.startActivityForResult(intent, REQUEST_CAMERA);
        } else if (fragment != null) {
            fragment.startActivityForResult(intent, REQUEST_CAMERA);

        }

    }

    /**
     * 启动相册选择图片
     */
    public void pickImage() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_PICK);
        // ACTION_PICK over the external images collection; the returned Intent's data carries the
        // chosen content Uri.
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MIME_IMAGE);
        if (activity != null) {
            activity.startActivityForResult(intent, REQUEST_GALLERY);
        } else if (fragment != null) {
            fragment.startActivityForResult(intent, REQUEST_GALLERY);

        }
    }

    /**
     * 处理相机或相册的返回结果，返回图片文件，没有结果时返回 null
     */
    public File handleActivityResult(int requestCode, int resultCode, Intent data) {
        File file = null;
        // A result code of 0, the platform's RESULT_CANCELED value, ends here with null; every
        // other code, including RESULT_OK (-1), falls through to the request-code checks.
        if (resultCode == REQUEST_RESULT_OK) {
            return null;
        }

        // For the camera, the file was already written at imageFile, so it is returned as is,
        // without being opened or checked.
        if (requestCode == REQUEST_CAMERA) {
            Logger.warn("dev-test", "uploadPhotoDataAccess-返回拍照图片地址：" + imageFile);
            file = imageFile;
        } else if (requestCode == REQUEST_GALLERY) {// 相册获取
            {
                try {
                    if (activity != null) {
                        // available() is only an estimate of the stream's size. The copy goes
                        // ahead only when that estimate fits within CommonUtils.getAvailableMemory().
                        InputStream sizeCheck = activity.getContentResolver().openInputStream(data.getData());
                        long size;
                        try {
                            size = sizeCheck.available();
                        } finally {
                            CommonUtils.closeQuietly(sizeCheck);
                        }
                        // Example: if available() reports 2,000,000 bytes and getAvailableMemory
                        // returns 1,500,000, no copy is made, a toast is shown and null is
                        // returned.
                        if (size <= CommonUtils
                                .getAvailableMemory()) {
                            file = saveUriToFile(data.getData());
                        } else {
                            CommonUtils.showToast((Context) activity, activity.getString(R.string.str_memory_not_enough));
                        }
                    } else if (fragment != null) {
                        // Same check as the activity branch, reached through the fragment's host
                        // activity.
                        InputStream sizeCheck = fragment.getActivity().getContentResolver().openInputStream(data.getData());
                        long size;
                        try {
                            size = sizeCheck.available();
                        } finally {
                            CommonUtils.closeQuietly(sizeCheck);
                        }
                        if (size <= CommonUtils.getAvailableMemory()) {
                            file = saveUriToFile(data.getData());
                        } else {
                            CommonUtils.showToast((Context) fragment.getActivity(),
                                    fragment.getActivity().getString(R.string.str_memory_not_enough));
                        }
                    }
                } catch (FileNotFoundException e) {
                    // A Uri that cannot be opened, or a failed read of its size, is printed and
                    // the method returns null.
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return file;
    }

    /**
     * Copies the content behind uri into storageDir/fileName and returns that file, or null on any
     * failure.
     */
    public File saveUriToFile(Uri uri) {
        InputStream is = null;
        OutputStream out = null;
        // Same path as startCamera's imageFile; any earlier picture there, from either source, is
        // deleted before copying.
        File picture = new File(storageDir, fileName);
        picture.delete();

        try {
            if (activity != null) {
                is = activity.getContentResolver().openInputStream(uri);
            } else if (fragment != null) {
                is = fragment.getActivity().getContentResolver().openInputStream(uri);
            }
            out = new FileOutputStream(picture);
            byte[] buffer = new byte[1024];
            // Copies in 1 KB chunks until read returns -1. With neither activity nor fragment set,
            // is stays null, and the NullPointerException from read is caught below, giving null.
            int len = is.read(buffer);
            while (len != -1) {
                out.write(buffer, 0, len);
                len = is.read(buffer);
            }
            out.flush();
        } catch (Exception e) {
            // Any open, read or write error yields null, and the finally block still closes both
            // streams.
            e.printStackTrace();
            return null;
        } finally {
            CommonUtils.closeQuietly(out);
            CommonUtils.closeQuietly(is);
        }
        return picture;
    }

    /**
     * Returns null for null data. With null opts it decodes using BitmapFactory defaults;
     * otherwise opts, such as inJustDecodeBounds or inSampleSize, steer the decode.
     */
    public static Bitmap decodeBytes(byte[] imageData, BitmapFactory.Options opts) {
        Bitmap bm = null;
        if (imageData != null) {
            if (opts != null) {
                bm = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, opts);
            } else {
                bm = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
            }

        }
        return bm;
    }

    /**
     * Same copy as saveUriToFile, but from a stream the caller supplies; this method closes that
     * stream in every case, and a null stream makes read throw and the method return null.
     */
    public File saveStreamToFile(InputStream is) {
        OutputStream out = null;
        File picture = new File(storageDir, fileName);
        picture.delete();

        try {
            out = new FileOutputStream(picture);
            byte[] buffer = new byte[1024];
            int len = is.read(buffer);
            while (len != -1) {
                out.write(buffer, 0, len);
                len = is.read(buffer);
            }
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            CommonUtils.closeQuietly(out);
            CommonUtils.closeQuietly(is);
        }
        return picture;
    }

    /**
     * 按 EXIF 方向旋转图片并保存到缓存
     */
    private void fixImageOrientation(File file) {
        // Rewrites a picture whose EXIF marks it as turned: the file is decoded, rotated by
        // readExifRotation's degrees and handed to the file store's saveBitmap under saveName. A
        // file with no rotation is left alone. The store is reached through the activity field.
        String pathName = file.getAbsolutePath();
        int degrees = readExifRotation(pathName);
        if (degrees != 0) {
            Bitmap bm = BitmapFactory.decodeFile(pathName);
            Bitmap bmOk = rotateBitmap(bm, degrees);
            try {
                ServiceLocator.getInstance(activity.getApplicationContext()).getFileStore().saveBitmap(bmOk, saveName);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static int readExifRotation(String pathName) {
        int degree = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(pathName);
            // A missing orientation tag defaults to ORIENTATION_NORMAL, which, like the mirrored
            // orientations, maps to 0 degrees below.
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            // ORIENTATION_ROTATE_90 gives 90, for example; an unreadable file logs the IOException
            // and also returns 0.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;

                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;

                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return degree;
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, int degree) {
        Bitmap result = bitmap;
        if (degree != 0 && bitmap != null) {
            Matrix matrix = new Matrix();
            // The rotation pivots on the centre, and createBitmap sizes the result to the rotated
            // bounds, so a 400x300 bitmap turned by 90 comes back 300x400.
            matrix.setRotate(degree, bitmap.getWidth() / 2, bitmap.getHeight() / 2);

            result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // The input is recycled once the rotated copy exists, so callers must use only the
            // returned bitmap after a non-zero rotation. For 0 degrees or a null bitmap, the input
            // is returned untouched.
            if (bitmap != null) {
                // recycle the original image
                bitmap.recycle();
            }
        }
        return result;
    }

}
