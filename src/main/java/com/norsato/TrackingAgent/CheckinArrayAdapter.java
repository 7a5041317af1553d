/*
 * Renders each check-in definition as a row with its label, a coloured image for its level and the
 * time left on its safety timer. getView reuses recycled rows and reads the definition straight
 * from the constructor's array. The countdown is computed from the clock on each call, so it only
 * moves when the list is redrawn, as CheckinActivity's one-second refresh does.
 */
package com.norsato.TrackingAgent;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norsato.core.checkin.CheckinDefinition;
import com.norsato.core.checkin.CheckinLevel;
import com.norsato.core.checkin.SafetyTimer;

import java.util.concurrent.TimeUnit;

/**
 * Class responsible for configuring the display of each item in the list view presented in {@link CheckinActivity}
 */
public class CheckinArrayAdapter extends ArrayAdapter<CheckinDefinition> {

    private final Context context;
    /**
     * The same array given to the superclass; getView indexes it directly by position.
     */
    private final CheckinDefinition[] values;

    public CheckinArrayAdapter(Context context, CheckinDefinition[] values) {
        super(context, R.layout.checkin_item, values);
        this.context = context;
        this.values = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // If the convertView is null, then we need to inflate.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A recycled row has all three fields overwritten below, so nothing from its previous
            // item remains.
            convertView = inflater.inflate(R.layout.checkin_item, parent, false);
        }

        // Get the different UI elements
        TextView txtLabel = (TextView)convertView.findViewById(R.id.uiCheckinLabel);
        ImageView imgLevel = (ImageView)convertView.findViewById(R.id.uiCheckinLevelImage);
        TextView txtTimer = (TextView)convertView.findViewById(R.id.uiSafetyTimerLabel);

        // Get the current check-in definition
        CheckinDefinition definition = values[position];

        // Set the label of the check-in definition
        txtLabel.setText(definition.getLabel());

        imgLevel.setImageResource(getImageForCheckinLevel(definition.getLevel()));
        txtTimer.setText(getTimeRemaining(definition));

        return convertView;
    }

    private String getTimeRemaining(CheckinDefinition definition) {
        // Stays empty when there is no timer or it has expired, leaving the label blank.
        String result = "";

        // Get the safety timer
        SafetyTimer timer = definition.getSafetyTimer();

        // Sanity check
        if (timer != null) {
            // Get the difference (i.e. time remaining)
            long timeRemaining = timer.getExpiryDate().getTime() - System.currentTimeMillis();
            // If more than zero seconds remaining
            if (timeRemaining > 0) {
                long seconds = TimeUnit.MILLISECONDS.toSeconds(timeRemaining);
                long minutes = TimeUnit.MILLISECONDS.toMinutes(timeRemaining);
                long hours = TimeUnit.MILLISECONDS.toHours(timeRemaining);

                // Each unit is truncated from the full span, so minutes and seconds must be
                // wrapped; e.g. 3,725,000 ms gives 1 h, 62 % 60 = 2 min and 3,725 % 60 = 5 s,
                // shown as 01:02:05.
                minutes = minutes % 60;
                seconds = seconds % 60;

                // Hours are not wrapped and %02d is only a minimum width, so 100 hours shows as
                // 100:00:00.
                result = String.format("%1$02d:%2$02d:%3$02d", hours, minutes, seconds);
            }
        }

        return result;
    }

    /**
     * Levels outside the four known constants fall back to the unknown image.
     */
    public static int getImageForCheckinLevel(int level) {
        int image = R.drawable.small_unknown;

        switch (level) {
            case CheckinLevel.CHECKIN_LEVEL_NEUTRAL:
                image = R.drawable.grey_circle;
                break;
            case CheckinLevel.CHECKIN_LEVEL_GREEN:
                image = R.drawable.green_circle;
                break;
            case CheckinLevel.CHECKIN_LEVEL_AMBER:
                image = R.drawable.amber_circle;
                break;
            case CheckinLevel.CHECKIN_LEVEL_RED:
                image = R.drawable.red_circle;
                break;
            default:
                image = R.drawable.small_unknown;
                break;
        }

        return image;
    }

}
