/*
 * Fills a list of team standings, one row per entry, showing position, team name, games played,
 * goal difference and points. A recycled convertView is reused when one is given, and the row
 * layout is inflated otherwise. Every column's text passes through checkValue, so a null field
 * shows as empty.
 */
package my.ajax.com.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import my.ajax.com.R;
import my.ajax.com.models.CommandStateInfostrada;

/**
 * Custom adapter for Team standings.
 */
public class TableListAdapter extends BaseAdapter {

    private final Context mContext;
    /**
     * Holds the caller's list itself, not a copy; getCount and getItem read it on every call.
     */
    private final List<CommandStateInfostrada> mItems;

    public TableListAdapter(Context context, List<CommandStateInfostrada> items) {
        this.mContext = context;
        this.mItems = items;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row index doubles as the id, so an id follows the row's position, not the team it
        // shows.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new holder is made on every call and never attached to the view, so all five
        // findViewById lookups run on each bind.
        ItemViewHolder holder = new ItemViewHolder();
        View view = convertView;

        //Generate the list-items for the table
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            view = inflater.inflate(R.layout.stand_table_infostrada_item, parent, false);
        }

        //Get and set the correct data in the view
        CommandStateInfostrada item = (CommandStateInfostrada) getItem(position);

        //Init the column views
        holder.mTeamPosition = (TextView)view.findViewById(R.id.table_team_position);
        holder.mTeamName = (TextView)view.findViewById(R.id.table_team_name);
        holder.mTeamGes = (TextView)view.findViewById(R.id.table_team_ges);
        holder.mTeamGoals = (TextView)view.findViewById(R.id.table_team_goals);
        holder.mTeamPoints = (TextView)view.findViewById(R.id.table_team_points);

        //Set the correct information
        holder.mTeamPosition.setText(checkValue(item.getPosition()));
        holder.mTeamName.setText(checkValue(item.getTeamName()));
        holder.mTeamGes.setText(checkValue(item.getPlayedGames()));
        holder.mTeamGoals.setText(checkValue(item.getGoalDifference()));
        holder.mTeamPoints.setText(checkValue(item.getPoints()));

        //Return the view
        return view;
    }

    /**
     * Return a string value. Checks for null values
     * @param value The given value to check
     * @return min value length 0.
     */
    public static String checkValue(String value) {
        // Null becomes the empty string; any other value, including an empty one, is returned
        // unchanged.
        String result = "";

        if(value != null) {
            result = value;
        }
        return result;
    }

    private class ItemViewHolder {
        TextView mTeamName;
        TextView mTeamPosition;
        TextView mTeamGes;
        TextView mTeamGoals;
        TextView mTeamPoints;
    }
}
