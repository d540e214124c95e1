/*
 * Opens the showroom under Robolectric on a fixed phone-sized screen and prints a few view states,
 * reading them through MainActivityTest helpers. It then draws the whole window into a bitmap and
 * saves it as a PNG.
 */
package com.seldetec.wallpapers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start (`bash start`), not a test: opens the showroom as a phone does, lets its background
 * work finish, prints what the screen shows and writes target/showroom.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class ShowroomStart {
    @Test
    public void start() throws Exception {
        MainActivity a = MainActivityTest.open();
        for (String view : new String[] { "name", "desc", "setBtn", "saveBtn" }) {
            System.out.println(view + ": " + MainActivityTest.text(a, view));
        }
        // Only VISIBLE prints true, so INVISIBLE and GONE both print false.
        System.out.println("badge shown: "
                + (((View) MainActivityTest.field(a, "badge")).getVisibility() == View.VISIBLE));
        System.out.println("dots: " + ((LinearLayout) MainActivityTest.field(a, "dots")).getChildCount());

        View root = a.getWindow().getDecorView();
        // Size comes from the laid-out decor view; at xxhdpi (3×), a full-width 411dp view is 1233
        // px.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // The NATIVE graphics mode lets this draw produce real pixels.
        root.draw(new Canvas(shot));
        // The relative path resolves against the working directory, so target must already exist
        // or the open throws.
        try (FileOutputStream out = new FileOutputStream("target/showroom.png")) {
            // PNG is lossless, so the quality value 100 has no effect.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/showroom.png");
    }
}
