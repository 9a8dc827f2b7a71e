/*
 * Checks the USB camera rules using DeviceFilterLX entries that are either built by hand or parsed
 * from R.xml.teslong_filter, tested against devices from UsbCameraTest.device with a vendor id,
 * product id and class. filter() sets subclass and protocol to -1, and the matching test shows
 * that -1 ids or class accept any value. setFilter writes the private deviceFilterLX field by
 * reflection, so the list's row listener and USBPlayActivityFor18 both read one shared entry.
 */
package com.evnotor.camera;

import static com.evnotor.camera.UsbCameraTest.device;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;
import android.widget.ListView;

import com.evnotor.camera.bean.DeviceFilterLX;
import com.evnotor.camera.util.UsbDeviceFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** The USB camera rules: resolution from a filter entry, filter matching, filter XML parsing. */
@RunWith(RobolectricTestRunner.class)
public class UsbCameraRulesTest {

    private static DeviceFilterLX filter(int vendorId, int productId, int clasz) {
        DeviceFilterLX filter = new DeviceFilterLX();
        filter.setmVendorId(vendorId);
        filter.setmProductId(productId);
        filter.setmClass(clasz);
        filter.setmSubclass(-1);
        filter.setmProtocol(-1);
        return filter;
    }

    private static void setFilter(Object owner, DeviceFilterLX filter) throws Exception {
        // getDeclaredField searches only the owner's own class, so the field must be declared
        // there rather than inherited.
        Field field = owner.getClass().getDeclaredField("deviceFilterLX");
        field.setAccessible(true);
        field.set(owner, filter);
    }

    /** CameraFragment's (on the camera list's row listener) and USBPlayActivityFor18's. */
    @Test
    public void setResolutionTakesTheSizeOfTheChosenEntryInBothPlaces() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DeviceFilterLX filter = filter(-1, -1, -1);
        filter.setmResolution("320x240,640x480,1280x720,1920x1080,800x600");
        MainActivity main = UsbCameraTest.startMain();
        // Fragment 0 of the main activity is cast to CameraFragment, which holds the list's
        // dewidth and deheight.
        CameraFragment list = (CameraFragment) main.getSupportFragmentManager().getFragments().get(0);
        setFilter(list, filter);
        // setResolution lives on the class of the list's item click listener, so it is found
        // through getOnItemClickListener, not on the fragment.
        Object rowListener = ((ListView) main.findViewById(R.id.listCameras)).getOnItemClickListener();
        Method listRule = rowListener.getClass().getDeclaredMethod("setResolution", int.class);
        listRule.setAccessible(true);
        // The activity is constructed without being started. Its setResolution writes the static
        // width and height, which are read back through the class.
        USBPlayActivityFor18 play = new USBPlayActivityFor18();
        setFilter(play, filter);
        Method playRule = USBPlayActivityFor18.class.getDeclaredMethod("setResolution", int.class);
        playRule.setAccessible(true);

        // the last entry is no size the rule knows: the size before it stays
        int[][] sizes = {{320, 240}, {640, 480}, {1280, 720}, {1920, 1080}, {1920, 1080}};
        for (int i = 0; i < sizes.length; i++) {
            listRule.invoke(rowListener, i);
            playRule.invoke(play, i);
            assertEquals(sizes[i][0] + "x" + sizes[i][1], list.dewidth + "x" + list.deheight);
            assertEquals(sizes[i][0] + "x" + sizes[i][1], USBPlayActivityFor18.width + "x" + USBPlayActivityFor18.height);
        }
    }

    @Test
    public void filterNeedsItsIdsThenTheDeviceOrAnInterfaceClass() {
        // Vendor and product ids must both match when they are given. With class -1, the device
        // class is not checked.
        DeviceFilterLX ours = filter(11036, 1, -1);
        assertTrue(ours.matches(device(11036, 1, 14)));
        assertFalse(ours.matches(device(7119, 1, 14)));
        assertFalse(ours.matches(device(11036, 2, 14)));

        // With both ids at -1 and class 14, any ids pass but a class 3 device is refused. A
        // matching class does not rescue mismatched ids.
        DeviceFilterLX video = filter(-1, -1, 14);
        assertTrue(video.matches(device(1234, 5, 14)));
        assertFalse(video.matches(device(1234, 5, 3)));
        assertFalse(filter(11036, 1, 14).matches(device(7119, 8706, 14)));
    }

    @Test
    public void filterXmlGivesEntriesWithResolutionsDefaultsAndStoredRows() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        UsbDeviceFilter parsed = new UsbDeviceFilter(context.getResources().getXml(R.xml.teslong_filter));
        // The parsed entry matches vendor 7119 and product 8706 even at class 3, with three
        // resolutions, default index 0, type 1 and class -1. An unlisted product returns null.
        DeviceFilterLX scope = parsed.matchesHostDeviceFilter(device(7119, 8706, 3));
        assertEquals("640x480,1280x720,1920x1080", scope.getmResolution());
        assertEquals(0, scope.getmDefaultR());
        assertEquals(1, scope.getmType());
        assertEquals(-1, scope.getmClass());
        assertNull(parsed.matchesHostDeviceFilter(device(7119, 1, 14)));

        // GetUsbDeviceXML stores the parsed entries, so the static matchesStoredFilter finds one
        // without a parser. The stored row has a database id above 0 and its own resolutions,
        // default index and type.
        assertTrue(UsbDeviceFilter.GetUsbDeviceXML(context, R.xml.teslong_filter));
        DeviceFilterLX stored = UsbDeviceFilter.matchesStoredFilter(device(11036, 2, 14));
        assertEquals("320x240,640x480", stored.getmResolution());
        assertEquals(1, stored.getmDefaultR());
        assertEquals(2, stored.getmType());
        assertTrue(stored.getId() > 0);
    }
}
