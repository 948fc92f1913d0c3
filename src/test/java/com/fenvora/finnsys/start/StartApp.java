/*
 * Renders the splash screen's first view to a PNG file rather than checking behaviour. With native
 * graphics it waits for the mobile entry to become visible. It then draws the window's decor view
 * into an ARGB bitmap of the view's size and writes it at full quality under target. Last, it
 * prints the server URL.
 */
package com.fenvora.finnsys.start;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.fenvora.finnsys.AppTestSupport;
import com.fenvora.finnsys.R;
import com.fenvora.finnsys.activity.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (README): starts the stand-in server, launches SplashActivity under Robolectric
 * pointed at it by the finnsys.server setting and saves the first screen to target/start-screen.png.
 * Not part of the suite (the name ends in no Test); run it with mvn -B -q test -Dtest=StartApp.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestSupport {

    @Test
    public void start() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitUntil(() -> splash.findViewById(R.id.llLogin).getVisibility() == View.VISIBLE);
        View screen = splash.getWindow().getDecorView();
        // Width and height are read after layout; a zero size would make createBitmap throw
        // IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target directory must already exist; try-with-resources closes the stream even if
        // compress throws.
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Server " + server.url() + "; first screen saved to target/start-screen.png");
    }
}
