package com.dallalor.android.source;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command, not part of the test run: the backend stand-in, then the app as the manifest
 * starts it (MainAppDelegate, SplashScreen, the MainActivity it starts), with location granted (AppTestBase) and set.
 * Prints what the home screen shows and writes target/home.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1000dp")
public class AppStart extends AppTestBase {
    @Test
    public void start() throws Exception {
        setLocation(32.78, -96.80);

        MainActivity main = startMain();
        View home = main.findViewById(R.id.main_layout);
        waitFor(() -> find(home, ResizableImageView.class).stream().allMatch(banner -> banner.getDrawable() != null));
        System.out.println("Toolbar colour: #" + Integer.toHexString(((ColorDrawable) main.toolbar.getBackground()).getColor()));
        System.out.println("Drawer: " + texts(main.findViewById(R.id.left_drawer)));
        System.out.println("Banners: " + find(home, ResizableImageView.class).size() + " banners");
        View weather = home.findViewWithTag("weather_tile");
        System.out.println("Weather tile: " + texts(weather));
        List<String> captions = texts(home);
        captions.removeAll(texts(weather));
        System.out.println("Tiles: " + captions);

        View window = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target/home.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window: " + png.getAbsolutePath());
    }
}
