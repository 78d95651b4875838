/*
 * Compound view that inflates the radio_button layout into itself and exposes the button and image
 * view found there. Each constructor sets the inflater before calling init, which reads it. The
 * setters only swap the stored references, so getters may then return views outside this layout.
 */
package dorsavel.radio.belgium;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class NotificationLayout extends RelativeLayout
{
    LayoutInflater inflater;

    private Button notificationButton;
    private ImageView notificationImageView;

    public void setNotificationImageView(ImageView notificationImageView)
    {
        this.notificationImageView = notificationImageView;
    }

    public NotificationLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        inflater = LayoutInflater.from(context);
        init();
    }

    public NotificationLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        inflater = LayoutInflater.from(context);
        init();
    }

    public NotificationLayout(Context context)
    {
        super(context);
        inflater = LayoutInflater.from(context);
        init();
    }

    /**
     * Inflates with attachToRoot true, so v is this layout and both lookups search the newly added
     * children. It is public, so calling it again adds a second copy and rebinds the fields to the
     * first match.
     */
    public void init()
    {
        View v = inflater.inflate(R.layout.radio_button, this, true);
        notificationButton = v.findViewById(R.id.notification_button);
        notificationImageView = v.findViewById(R.id.notification_imageview);
    }

    public void setNotificationButton(Button btn)
    {
        this.notificationButton = btn;
    }
    public ImageView getNotificationImageView(){return this.notificationImageView;}
    public Button getNotificationButton() { return this.notificationButton; }
}
