/*
 * Follows a picture from its upload on a ship's details screen to the grid in PhotoActivity and
 * the full-screen ShowPhotoActivity, and checks that the image manager needs a login and reports
 * an empty list. The upload grants the permissions, picks the gallery entry in the source dialog,
 * answers the GET_CONTENT request with a content URI whose stream is a JPEG from jpeg(), and waits
 * for the success toast. openImageManager reaches PhotoActivity through the map's me button and
 * MeActivity, launching each started Intent in turn.
 */
package com.quavavel.view;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.GridView;

import com.quavavel.android.R;
import com.quavavel.storage.Cache;
import com.quavavel.test.AppTest;
import com.quavavel.widget.PhotoView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import static org.junit.Assert.*;

/** A picture uploaded from a ship's details shows in 图片管理 and opens full screen. */
public class PhotoActivityTest extends AppTest {

    /**
     * Encodes an all-black w×h RGB image as JPEG bytes in memory. Its size is what identifies the
     * picture after the round trip through the server.
     */
    static byte[] jpeg(int w, int h) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    private static PhotoActivity openImageManager(MapActivity map) {
        map.findViewById(R.id.btn_me).performClick();
        MeActivity me = launch(nextStarted(map));
        me.findViewById(R.id.tv_imageManager).performClick();
        return launch(nextStarted(me));
    }

    @Test
    public void anUploadedPictureIsListedAndOpensFullScreen() throws Exception {
        login();
        MapActivity map = launch(new Intent(RuntimeEnvironment.getApplication(), MapActivity.class));
        MapManager.showOneShip("100001");
        // The details are opened only once the selection shows in Cache.selectShipId.
        waitUntil("ship selected", () -> "100001".equals(Cache.selectShipId));
        map.findViewById(R.id.btn_detail).performClick();
        ShipInfoActivity info = launch(nextStarted(map));

        // The user picks an image from the gallery.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The dialog this opens offers the picture sources, and its item 0 starts a GET_CONTENT
        // request for a result.
        info.findViewById(R.id.btnn_up_pic_1).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);  // 从相册选取
        Intent gallery = Shadows.shadowOf(info).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The resolver gets a 64×48 JPEG for the picked URI, so real image bytes are read when the
        // result arrives.
        Shadows.shadowOf(info.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg(64, 48)));
        // A RESULT_OK reply with the URI as its data is the gallery's answer, and the upload
        // follows from it.
        Shadows.shadowOf(info).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
        waitUntil("upload", () -> "上传图片成功".equals(ShadowToast.getTextOfLatestToast()));

        PhotoActivity photos = openImageManager(map);
        GridView grid = photos.findViewById(R.id.gv_photo);
        // The grid fills after the server replies. A count of exactly one means the upload is the
        // user's only picture.
        waitUntil("the user's pictures", () -> grid.getAdapter().getCount() == 1);
        // A real item view is passed, so the click listener gets the same kind of view a tap would
        // give it.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        Intent show = nextStarted(photos);
        // The extra must be a .jpg under the picture host's upload path, with a name made of word
        // characters.
        assertTrue(show.getStringExtra("picUrl").matches("http://open3\\.pictures\\.example/picture/up/\\w+\\.jpg"));

        ShowPhotoActivity full = launch(show);
        PhotoView view = full.findViewById(R.id.iv_show_photo);
        // The picture loads asynchronously and is a BitmapDrawable only once it arrives. The 64×48
        // size shows it is the uploaded image.
        waitUntil("the picture", () -> view.getDrawable() instanceof BitmapDrawable);
        assertEquals(64, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
        assertEquals(48, ((BitmapDrawable) view.getDrawable()).getBitmap().getHeight());
    }

    @Test
    public void picturesNeedALoginAndAnEmptyImageManagerSaysSo() {
        MapActivity map = launch(new Intent(RuntimeEnvironment.getApplication(), MapActivity.class));
        map.findViewById(R.id.btn_me).performClick();
        MeActivity me = launch(nextStarted(map));
        me.findViewById(R.id.tv_imageManager).performClick();
        // Logged out, the image manager row leads to LoginActivity. The same map is reused once
        // the test has logged in.
        assertEquals(LoginActivity.class.getName(), nextStarted(me).getComponent().getClassName());

        login();
        PhotoActivity photos = openImageManager(map);
        // A user with no pictures gets the empty toast and an empty grid.
        waitUntil("the reply", () -> "暂无图片".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, ((GridView) photos.findViewById(R.id.gv_photo)).getAdapter().getCount());
    }
}
