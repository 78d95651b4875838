package dorsavel.radio.belgium;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ImageView;

import org.junit.Test;

public class LaunchTest extends AppTest {
    @Test
    public void screenOpensOnPageOneWithTilesAndLogos() {
        launch();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.page_1).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.page_2).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.page_3).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.avant).getVisibility());
        for (int i = 0; i < 45; i++) {
            ImageView logo = ((NotificationLayout) ((View) tile(i).getParent())).getNotificationImageView();
            assertEquals(R.drawable.logo_station_1 + i, resourceOf(logo.getDrawable()));
        }
        assertEquals(View.INVISIBLE, ((View) tile(45).getParent()).getVisibility());
        assertEquals(1, activity.getSharedPreferences("noteurdapp", 0).getLong("compteur_de_lancements", 0));
    }
}
