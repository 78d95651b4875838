/*
 * Renders the launched screen with Robolectric's native graphics at 400 by 720 dp, drawing the
 * decor view into an ARGB_8888 bitmap of its laid-out size. The bitmap is written to
 * target/screen.png; PNG is lossless, so the quality of 100 is ignored.
 */
package dorsavel.radio.belgium;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start (mvn -B test -Dtest=Start): MainActivity under Robolectric, the host here, with the
 * stub server behind the proxy setting; the station list loads and the screen is saved to
 * target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
public class Start extends AppTest {
    @Test
    public void start() throws Exception {
        launch();
        View screen = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
