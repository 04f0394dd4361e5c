/*
 * Builds and shows one tooltip as a PopupWindow next to a screen point. showPopup inflates the
 * tooltip layout and fills in the title and description. It measures the view at its natural size,
 * then uses the direction code to show one arrow image and offset the window so the arrow sits by
 * the point. The close button and dismissPopup both close the window. TooltipManager creates these
 * objects, keeps them by key and listens for their dismissal.
 */
package co.lanlero.generate.helperclasses;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.lanlero.generate.R;
import co.lanlero.generate.app.Generate;

class Tooltip {

    Activity context;

    /**
     * Screen point, in window coordinates, where the tooltip's arrow should sit.
     */
    Point p;
    /**
     * Null until showPopup runs, so dismissPopup must be called only after the tooltip has been
     * shown.
     */
    public PopupWindow popUp;
    String title;
    String description;
    /**
     * One of TooltipManager's six direction constants. It picks both the arrow image and the
     * offset from p.
     */
    int direction;
    String key;
    /**
     * When true, the title is hidden and the description is limited to 200 pixels wide.
     */
    boolean small;

    public Tooltip(Activity context, String key, Point p, String title, String description, int direction, boolean small) {
        this.context = context;
        this.key = key;
        this.p = p;
        this.title = title;
        this.description = description;
        this.direction = direction;
        this.small = small;
    }

    public Tooltip showPopup() {
        LayoutInflater layoutInflater
                = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.tooltip_layout, null, false);


        popupView.setLayoutParams(new ViewGroup.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

        TextView title = (TextView) popupView.findViewById(R.id.tooltip_title_text);
        title.setText(this.title);
        title.setTypeface(Generate.bariol);
        if (small) {
            title.setVisibility(View.GONE);
        }
        TextView description = (TextView) popupView.findViewById(R.id.tooltip_description_text);
        description.setText(this.description);
        description.setTypeface(Generate.bariol);

        if (small) {
            // Without this cap a small tooltip could grow as wide as its text, since the popup
            // wraps its content.
            description.setMaxWidth(200);
        }

        Button close_button = (Button) popupView.findViewById(R.id.button_close);
        close_button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing here fires any OnDismissListener set on the window, which is how
                // TooltipManager learns the tooltip was closed.
                popUp.dismiss();

            }
        });


        popUp = new PopupWindow(context);
        popUp.setContentView(popupView);
        popUp.setWidth(RelativeLayout.LayoutParams.WRAP_CONTENT);
        popUp.setHeight(RelativeLayout.LayoutParams.WRAP_CONTENT);
        popUp.setFocusable(true);
        int OFFSET_X = 0, OFFSET_Y = 0;
        // Measuring with UNSPECIFIED specs gives the view's natural size before it is shown, which
        // the offset cases below need.
        popupView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        switch (direction) {
            case TooltipManager.TOP_LEFT:
                OFFSET_X = 115;
                OFFSET_Y = 20;
                popupView.findViewById(R.id.triangle_top_left).setVisibility(View.VISIBLE);


                break;
            case TooltipManager.TOP_CENTER:
                // Centres the popup on p. With a measured width of 300 this gives 150, so the
                // window's left edge is at p.x - 150 and its top is 20 pixels below p.
                OFFSET_X = popupView.getMeasuredWidth() / 2;
                OFFSET_Y = 20;
                popupView.findViewById(R.id.triangle_top_center).setVisibility(View.VISIBLE);

                break;
            case TooltipManager.TOP_RIGHT:
                OFFSET_X = popupView.getMeasuredWidth() - 20;
                OFFSET_Y = 20;
                popupView.findViewById(R.id.triangle_top_right).setVisibility(View.VISIBLE);


                break;
            case TooltipManager.BOTTOM_RIGHT:
                OFFSET_X = popupView.getMeasuredWidth() - 115;
                // Moves the window up by its own height plus 20. With a height of 120 and p.y of
                // 500, the top is at 360 and the bottom at 480, just above the point.
                OFFSET_Y = -popupView.getMeasuredHeight() - 20;
                popupView.findViewById(R.id.triangle_bottom_right).setVisibility(View.VISIBLE);


                break;
            case TooltipManager.BOTTOM_LEFT:
                OFFSET_X = 20;
                OFFSET_Y = -popupView.getMeasuredHeight() - 20;
                popupView.findViewById(R.id.triangle_bottom_left).setVisibility(View.VISIBLE);

                break;
            case TooltipManager.BOTTOM_CENTER:
                OFFSET_X = popupView.getMeasuredWidth() / 2;
                OFFSET_Y = -popupView.getMeasuredHeight() - 20;
                popupView.findViewById(R.id.triangle_bottom_center).setVisibility(View.VISIBLE);

                break;

        }


        popUp.setOutsideTouchable(true);
        popUp.setBackgroundDrawable(null);
        popUp.showAtLocation(popupView, Gravity.NO_GRAVITY, p.x - OFFSET_X, p.y + OFFSET_Y);
        // Returns this so the caller can create, show and store the tooltip in one expression.
        return this;
    }

    public void dismissPopup() {
        popUp.dismiss();
    }

}
