package com.dallalor.android.source;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command, not part of the test run: the backend stand-in, then the app as the manifest
 * starts it (MainAppDelegate, SplashScreen, the MainActivity it starts), with location granted and set.
 * Prints what the home screen shows and writes target/home.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1000dp")
public class AppStart extends AppTestBase {
    @Test
    public void start() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(32.78);
        here.setLongitude(-96.80);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);

        MainActivity main = startMain();
        main.findViewById(R.id.main_layout).postDelayed(() -> { }, 500);
        waitFor(() -> true);
        System.out.println("Toolbar colour: #" + Integer.toHexString(((ColorDrawable) main.toolbar.getBackground()).getColor()));
        System.out.println("Drawer: " + texts(main.findViewById(R.id.left_drawer)));
        ViewGroup home = main.findViewById(R.id.main_layout);
        System.out.println("Banners: " + home.getChildCount() + " rows, " + count(home, ResizableImageView.class) + " banners");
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

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    private static int count(View view, Class<? extends ImageView> type) {
        int n = type.isInstance(view) ? 1 : 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                n += count(((ViewGroup) view).getChildAt(i), type);
            }
        }
        return n;
    }
}
