/*
 * Drives the app's start path under Robolectric and checks the first screens it reaches. Each test
 * starts from TestApp.reset, then fills the database (nothing, stored sections with prices and
 * settings, or a password) before TestApp.launch builds the manifest's launcher activity. The
 * intent that activity starts next is resolved and built with TestApp.start, so the manifest's
 * mapping is checked along with the class.
 */
package com.zenbetro.slbgconductor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import com.zenbetro.datamodels.PriceDataModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start. The first test is also the README's start command: it launches the app as
 * Android does and writes a picture of the screen it reaches to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Without this, the Configuration lists and settings loaded by one test would still be set
        // when the next test launches.
        TestApp.reset();
    }

    @Test
    public void startWithoutPasswordOpensMainScreen() throws Exception {
        Activity login = TestApp.launch();
        // With no password stored, the launcher finishes itself at once and hands over to the next
        // screen.
        assertTrue(login.isFinishing());
        // getNextStartedActivity takes the intent the login activity sent, and start builds
        // whatever activity the package manager resolves for it.
        Activity main = TestApp.start(shadowOf(login).getNextStartedActivity());
        assertTrue(main instanceof BasePanel);

        View screen = main.getWindow().getDecorView();
        // setup() has laid out the decor view, so its width and height are the emulated screen's
        // size; the class's NATIVE graphics mode lets draw put real pixels into the bitmap.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/screens/main-screen.png");
        // Creates target/screens on a fresh checkout; opening the stream would fail without it.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen reached: " + png.getAbsolutePath());
    }

    @Test
    public void startLoadsStoredSectionsPricesAndSettings() throws Exception {
        DatabaseConnection db = new DatabaseConnection(context);
        db.insertSectionData(new Sections.Section(1, "Colombo"));
        db.insertSectionData(new Sections.Section(2, "Kandy"));
        db.insertPriceData(new PriceDataModel(1, 20, 30, 40));
        db.insertNewAppData("app_route_no", "17");
        db.insertNewAppData("app_printer_title", "City Bus");

        TestApp.launch();

        // Index 1 holds Kandy, the section stored second, so the list comes back in stored order.
        assertEquals("Kandy", Configuration.getSectionList().get(1).name);
        // The map is keyed by sections travelled: PriceDataModel(1, 20, 30, 40) gives 20, its
        // first price, under key 1.
        assertEquals(Integer.valueOf(20), Configuration.getSectionPriceMap().get(1));
        assertEquals("17", Configuration.getRouteNumber());
        assertEquals("City Bus", Configuration.getPrintTitle());
    }

    @Test
    public void storedPasswordIsAskedForBeforeMainScreen() throws Exception {
        new DatabaseConnection(context).insertNewAppData("app_password", "12345");
        Activity login = TestApp.launch();
        EditText password = login.findViewById(R.id.login_password);

        // A wrong password must keep the login open, start nothing and show a toast.
        password.setText("54321");
        login.findViewById(R.id.button_login).performClick();
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());

        // The same field and activity are reused, so a failed attempt leaves the login ready for
        // another try.
        password.setText("12345");
        login.findViewById(R.id.button_login).performClick();
        assertTrue(login.isFinishing());
        assertTrue(TestApp.start(shadowOf(login).getNextStartedActivity()) instanceof BasePanel);
    }
}
