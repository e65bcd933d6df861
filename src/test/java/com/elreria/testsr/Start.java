/*
 * Reuses MainActivityTest's static setup so the screen is built exactly as in the tests, then
 * prints it by walking the decor view tree and draws it into a bitmap. The options menu never
 * opens during launch, so onCreateOptionsMenu is called on a RoboMenu to list its titles.
 */
package com.elreria.testsr;

import android.graphics.Bitmap;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;

/**
 * The start (README): launches MainActivity as Android does on an Italian device with a speech
 * recognition service, prints what its screen shows and saves it as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "it-rIT")
public class Start {
    @Test
    public void start() throws Exception {
        MainActivityTest.addRecognitionService();
        MainActivity activity = MainActivityTest.launch().get();

        View root = activity.getWindow().getDecorView();
        print(root);
        Menu menu = new RoboMenu(activity);
        // Fills the fake menu just as the activity would fill the real one.
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("menu: " + menu.getItem(i).getTitle());
        }

        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Drawing gives real pixels only because the class runs in the native graphics mode. The
        // size comes from the laid-out decor view.
        root.draw(new android.graphics.Canvas(bitmap));
        // Relative to the working directory; FileOutputStream throws if target does not exist.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved as " + png.getAbsolutePath());
    }

    private static void print(View view) {
        // Button is tested before TextView because Button extends it. Groups are walked in child
        // order, and other views are skipped.
        if (view instanceof Button) {
            System.out.println("button: " + ((Button) view).getText());
        } else if (view instanceof TextView) {
            System.out.println("label: " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
