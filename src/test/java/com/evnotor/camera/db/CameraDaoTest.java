/*
 * Exercises CameraDao on Robolectric's SQLite. It adds a batch of two cameras and checks that a
 * batch containing null throws NullPointerException and leaves none of its rows. It also checks
 * that the rows come back in insertion order with all four fields, that the database file is named
 * wificamera.db, and that deleteAll leaves nothing.
 */
package com.evnotor.camera.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraDaoTest {

    private static Camera camera(String name, String url, String ssid, String password) {
        Camera camera = new Camera();
        camera.setName(name);
        camera.setUrl(url);
        camera.setSsid(ssid);
        camera.setPassword(password);
        return camera;
    }

    @Test
    public void addsAllOrNoneQueriesAndDeletesAll() {
        Context context = RuntimeEnvironment.getApplication();
        CameraDao dao = new CameraDao(context);
        dao.add(Arrays.asList(camera("Scope", "http://10.0.0.2/?action=stream", "Scope_AP", "12345678"),
                camera("Pipe", "rtsp://10.0.0.3/live", "Pipe_AP", "87654321")));
        try {
            // The first camera in this batch is valid; the row count of 2 below shows it was not
            // kept when the null failed, so the batch is all or none.
            dao.add(Arrays.asList(camera("Lost", "http://10.0.0.4/", "Lost_AP", "0"), null));
            fail();
        } catch (NullPointerException expected) {
        }
        // Index 1 is the second camera inserted, so query(0, "") returns rows in insertion order
        // here.
        List<Camera> rows = dao.query(0, "");
        assertEquals(2, rows.size());
        assertEquals("Pipe", rows.get(1).getName());
        assertEquals("rtsp://10.0.0.3/live", rows.get(1).getUrl());
        assertEquals("Pipe_AP", rows.get(1).getSsid());
        assertEquals("87654321", rows.get(1).getPassword());
        assertTrue(context.getDatabasePath("wificamera.db").exists());

        dao.deleteAll();
        assertTrue(dao.query(0, "").isEmpty());
        dao.closeDB();
    }
}
