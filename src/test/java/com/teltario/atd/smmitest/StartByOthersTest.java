/*
 * Checks the activities, content provider and upload task that other programs reach. Each
 * component is built from an explicit intent, after first checking that the manifest exports it. A
 * test links the shared files folder and drives a component through SmmiHost. It then checks the
 * intents that were started, files on disk, the Bluetooth adapter state or a broadcast string. The
 * upload tests pair a loopback HTTP server with a broadcast receiver, so the task's outcome
 * arrives as text. tearDown stops any server and unlinks the folder after every test.
 */
package com.teltario.atd.smmitest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;

import com.sun.net.httpserver.HttpServer;
import com.teltario.atd.ast.BT_Address;
import com.teltario.atd.smmitest.dataset.DATASET_SMMI;
import com.teltario.atd.smmitest.dataset.RequestTask;
import com.teltario.atd.smmitest.main.PERMISSION_REQUEST;
import com.teltario.atd.smmitest.main.StartByOthers;
import com.teltario.atd.smmitest.main.TestItemDesActivity;
import com.teltario.atd.smmitest.main.TestItemProvider;
import com.teltario.atd.smmitest.testfunction.ChmodMMI;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The classes other programs start by intent, reached as another program reaches them. */
@RunWith(RobolectricTestRunner.class)
public class StartByOthersTest {
    /**
     * Set by serve and kept in a field so tearDown can stop it even when an assertion fails; a
     * test that stops it itself nulls it.
     */
    private HttpServer server;

    @After
    public void tearDown() throws Exception {
        // Null when the test started no server or already stopped it.
        if (server != null) {
            server.stop(0);
        }
        SmmiHost.unlinkFilesFolder();
    }

    /** An explicit intent by class name, as another program sends it; the activity must be exported. */
    private static Intent external(Class<? extends Activity> type) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName name = new ComponentName(app.getPackageName(), type.getName());
        // Fails the test at once when the manifest leaves the class unexported, so every caller
        // also proves that another program may start it.
        assertTrue(app.getPackageManager().getActivityInfo(name, 0).exported);
        return new Intent().setComponent(name);
    }

    @Test
    public void initTestItemFillsTheProviderWithTheConfiguredItems() throws Exception {
        SmmiHost.linkFilesFolder();
        // The InitTestItem request must finish at once and leave the provider listing the
        // configured items, 38 here, in dataset order.
        StartByOthers start = SmmiHost.build(StartByOthers.class,
                external(StartByOthers.class).putExtra("TestItem", "InitTestItem"));
        assertTrue(start.isFinishing());

        Application app = RuntimeEnvironment.getApplication();
        // Resolving by the URI's authority checks that the provider is exported, because other
        // programs query it through the content resolver.
        assertTrue(app.getPackageManager().resolveContentProvider(TestItemProvider.CONTENT_URI.getAuthority(), 0).exported);
        List<String> names = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(TestItemProvider.CONTENT_URI, null, null, null, null)) {
            while (c.moveToNext()) {
                names.add(c.getString(c.getColumnIndexOrThrow("testitem")));
            }
        }
        // The count pins the configured list; the equality below also checks the order against
        // DATASET_SMMI.
        assertEquals(38, names.size());
        assertEquals(DATASET_SMMI.getTestItemList(), names);
    }

    @Test
    public void anItemNameOpensItsScreenAndThePermissionRequest() throws Exception {
        SmmiHost.linkFilesFolder();
        // An item name with a Sku extra is expected to open that item's description screen at
        // index 21 and a permission request.
        StartByOthers start = SmmiHost.build(StartByOthers.class, external(StartByOthers.class)
                .putExtra("TestItem", "BT_Test").putExtra("intent_extra_Sku", "UK"));
        assertTrue(start.isFinishing());
        // The last started comes first: PERMISSION_REQUEST, then the item's screen.
        Intent ask = shadowOf(start).getNextStartedActivity();
        assertEquals(PERMISSION_REQUEST.class.getName(), ask.getComponent().getClassName());
        Intent des = shadowOf(start).getNextStartedActivity();
        assertEquals(TestItemDesActivity.class.getName(), des.getComponent().getClassName());
        assertEquals("BT_Test", des.getStringExtra("TestItem"));
        assertEquals(21, des.getIntExtra("index", -1));

        // Building the request from the captured intent runs it as the system would, so the
        // permissions it asked for can be read from its shadow.
        PERMISSION_REQUEST request = SmmiHost.build(PERMISSION_REQUEST.class, ask);
        String[] asked = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE};
        assertArrayEquals(asked, shadowOf(request).getLastRequestedPermission().requestedPermissions);
        // Request code 1 with all three permissions granted is expected to finish the request
        // screen.
        request.onRequestPermissionsResult(1, asked, new int[] {PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(request.isFinishing());

        // Clears the started-activity queue, so the null check below concerns only what
        // getTestItem starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        StartByOthers get = SmmiHost.build(StartByOthers.class,
                external(StartByOthers.class).putExtra("TestItem", "getTestItem"));
        assertTrue(get.isFinishing());
        assertNull(shadowOf(get).getNextStartedActivity());
    }

    @Test
    public void btAddressWritesTheAdaptersAddress() throws Exception {
        SmmiHost.linkFilesFolder();
        // Setting the shadow address before the build gives BT_Address a known value to write.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("00:11:22:33:44:55");
        SmmiHost.build(BT_Address.class, external(BT_Address.class));
        // The file holds the address, trimmed of trailing whitespace; the next line checks that
        // others cannot write to the file.
        assertEquals("00:11:22:33:44:55", new String(Files.readAllBytes(SmmiHost.FILES.resolve("BT_Address")), StandardCharsets.UTF_8).trim());
        assertFalse(Files.getPosixFilePermissions(SmmiHost.FILES.resolve("BT_Address")).contains(PosixFilePermission.OTHERS_WRITE));
    }

    @Test
    public void btAddressSwitchesBluetoothOnForTheAddressAndOffAgain() throws Exception {
        SmmiHost.linkFilesFolder();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // No address is set yet, so BT_Address has to switch Bluetooth on itself; await polls
        // isEnabled for up to 10 s.
        BT_Address bt = SmmiHost.build(BT_Address.class, external(BT_Address.class));
        // The adapter gives its address once Bluetooth is on (the thread waits 500 ms before it reads it).
        assertTrue(SmmiHost.await(adapter::isEnabled, Duration.ZERO, 10000));
        // Set only after the adapter is on, so a file reading 66 proves the address was read after
        // Bluetooth came on.
        shadowOf(adapter).setAddress("00:11:22:33:44:66");
        assertTrue(SmmiHost.await(bt::isFinishing, Duration.ZERO, 10000));
        // Once the activity finishes, the adapter must be off again.
        assertFalse(adapter.isEnabled());
        assertEquals("00:11:22:33:44:66", new String(Files.readAllBytes(SmmiHost.FILES.resolve("BT_Address")), StandardCharsets.UTF_8).trim());
    }

    @Test
    public void chmodMmiMakesTheFilesFolder() throws Exception {
        // Removes the link and creates only the parent, so ChmodMMI must make the files folder
        // itself.
        SmmiHost.unlinkFilesFolder();
        Files.createDirectories(SmmiHost.FILES.getParent());
        ChmodMMI chmod = SmmiHost.build(ChmodMMI.class, external(ChmodMMI.class));
        assertTrue(Files.isDirectory(SmmiHost.FILES));
        assertFalse(Files.getPosixFilePermissions(SmmiHost.FILES).contains(PosixFilePermission.OTHERS_WRITE));
        assertTrue(chmod.isFinishing());
    }

    /**
     * Returns the strResult extra of the first UPLOADDATA_BROADCAST after RequestTask runs against
     * url, failing if none arrives within 10 s.
     */
    private String request(String url) throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-element array lets the receiver write the result and the await lambda read it,
        // since captured locals must be effectively final.
        String[] result = new String[1];
        activity.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                result[0] = intent.getStringExtra("strResult");
            }
        }, new IntentFilter("UPLOADDATA_BROADCAST"));
        // The receiver is registered before execute, so a quick broadcast cannot be missed.
        new RequestTask(activity).execute(url);
        assertTrue(SmmiHost.await(() -> result[0] != null, Duration.ZERO, 10000));
        return result[0];
    }

    private String serve() throws Exception {
        // Port 0 picks a free loopback port; every path answers 200 with body SUCCESS, and the
        // returned URL carries the chosen port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "SUCCESS".getBytes(StandardCharsets.UTF_8);
            // The content length is set to the exact byte count before the body is written.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/upload";
    }

    @Test
    public void requestTaskBroadcastsTheUploadSuccess() throws Exception {
        // A 200 SUCCESS reply is expected to be reported as Upload succeeded.
        assertEquals("Upload succeeded", request(serve()));
    }

    @Test
    public void requestTaskBroadcastsTheConnectFailWithNoServer() throws Exception {
        String url = serve();
        // The port was bound a moment ago and is now closed, so the request is refused; nulling
        // the field keeps tearDown from stopping the server twice.
        server.stop(0);
        server = null;
        assertEquals("Cannot connect to the server", request(url));
    }
}
