/*
 * Shows user rankings in a RecyclerView, with the first ranking bound into the header view and the
 * later rankings into the normal rows. Both use the same row layout, the same name colour
 * thresholds and the same badge rules. Because the header holds list index 0, onBindViewHolder
 * shifts each adapter position up by one before reading the list, and hides rows that fall outside
 * it. insert adds a ranking to the shared list that both binders read.
 */
package my.ajax.com.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.marshalchen.ultimaterecyclerview.UltimateRecyclerviewViewHolder;
import com.marshalchen.ultimaterecyclerview.UltimateViewAdapter;

import java.util.ArrayList;

import my.ajax.com.R;
import my.ajax.com.models.Ranking;

public class RankingAdapter  extends UltimateViewAdapter<RankingAdapter.RankingItemHolder> {
    /**
     * Holds the caller's list itself, not a copy; insert adds to this same list.
     */
    private ArrayList<Ranking> mRankingList;
    private Context mContext;

    public RankingAdapter(Context context, ArrayList<Ranking> rankingList) {
        mContext = context;
        mRankingList = rankingList;
    }

    @Override
    public RankingAdapter.RankingItemHolder getViewHolder(View view) {
        return new RankingItemHolder(view);
    }

    @Override
    public RankingAdapter.RankingItemHolder onCreateViewHolder(ViewGroup viewGroup) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.user_standings_list_item, viewGroup, false);
        return new RankingItemHolder(v);
    }

    @Override
    public int getAdapterItemCount() {
        return mRankingList.size();
    }

    /**
     * Every position returns 0, so all rows fall into one header group and a single header sits
     * above them.
     */
    @Override
    public long generateHeaderId(int position) {
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup viewGroup) {
        // The header reuses the row layout and holder, so it shows a ranking with the same columns
        // as the rows.
        View v = LayoutInflater.from(viewGroup.getContext())
            .inflate(R.layout.user_standings_list_item, viewGroup, false);

        return new RankingAdapter.RankingItemHolder(v);
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Only position 0 is bound; the header shows the first ranking in the list.
        if (position == 0) {
            Ranking rank = mRankingList.get(position);
            ((RankingAdapter.RankingItemHolder)viewHolder).rankingTxt.setText(String.format("%d", rank.getRank()));
            ((RankingAdapter.RankingItemHolder)viewHolder).usernameTxt.setText(String.format("%s", rank.getName()));
            ((RankingAdapter.RankingItemHolder)viewHolder).usernameTxt.setTextColor(calculateNameColor(rank.getLikes()));

            if (rank.getUserLikesAllTime()) {
                ((RankingItemHolder) viewHolder).mSilver.setVisibility(View.VISIBLE);
            } else {
                ((RankingItemHolder) viewHolder).mSilver.setVisibility(View.INVISIBLE);
            }
            if (rank.getUserLikesLast24Hours()) {
                ((RankingItemHolder) viewHolder).mRed.setVisibility(View.VISIBLE);
            } else {
                ((RankingItemHolder) viewHolder).mRed.setVisibility(View.INVISIBLE);
            }
            if (rank.getUserLikesLast30Days()) {
                ((RankingItemHolder) viewHolder).mGold.setVisibility(View.VISIBLE);
            } else {
                ((RankingItemHolder) viewHolder).mGold.setVisibility(View.INVISIBLE);
            }

            ((RankingAdapter.RankingItemHolder)viewHolder).likesTxt.setText(String.format("%d", rank.getLikes()));
            ((RankingAdapter.RankingItemHolder)viewHolder).likedTxt.setText(String.format("%d", rank.getLiked()));


        }

    }

    @Override
    public void onBindViewHolder(RankingAdapter.RankingItemHolder holder, int position) {
        // The header already shows index 0, so adapter position p reads list index p + 1. With
        // three rankings and no custom header, positions 0 and 1 read indices 1 and 2, while
        // position 2 becomes 3, fails position < size and is hidden.
        position++;
        // Rows that fail these bounds are set to GONE instead of being bound.
        if(position < getItemCount() && (customHeaderView != null ? position <= mRankingList.size() : position < mRankingList.size()) && (customHeaderView == null || position > 0)){
            holder.itemView.setVisibility(View.VISIBLE);

            Ranking rank = mRankingList.get(position);
            holder.rankingTxt.setText(String.valueOf(rank.getRank()));
            holder.usernameTxt.setText(rank.getName());
            holder.usernameTxt.setTextColor(calculateNameColor(rank.getLikes()));

            // Each badge is switched off when its flag is false, so a recycled holder never keeps
            // a badge from an earlier ranking; INVISIBLE keeps the badge's space in the layout.
            if (rank.getUserLikesAllTime()) {
                holder.mSilver.setVisibility(View.VISIBLE);
            } else {
                holder.mSilver.setVisibility(View.INVISIBLE);
            }
            if (rank.getUserLikesLast24Hours()) {
                holder.mRed.setVisibility(View.VISIBLE);
            } else {
                holder.mRed.setVisibility(View.INVISIBLE);
            }
            if (rank.getUserLikesLast30Days()) {
                holder.mGold.setVisibility(View.VISIBLE);
            } else {
                holder.mGold.setVisibility(View.INVISIBLE);
            }

            holder.likesTxt.setText(String.valueOf(rank.getLikes()));
            holder.likedTxt.setText(String.valueOf(rank.getLiked()));
        }else {
            holder.itemView.setVisibility(View.GONE);
        }
    }

    /**
     * The thresholds are strict: more than 1500 likes gives gold, 251 to 1500 gives red, and 250
     * or fewer gives silver, so exactly 1500 is red and exactly 250 is silver.
     */
    private int calculateNameColor(int likes) {
        int nameColor;
        if (likes > 1500) {
            nameColor = mContext.getResources().getColor(R.color.star_gold);
        } else if (likes > 250) {
            nameColor = mContext.getResources().getColor(R.color.star_red);
        } else {
            nameColor = mContext.getResources().getColor(R.color.star_silver);
        }

        return nameColor;
    }

    public void insert(Ranking rank) {
        // Passes the current count as the position, so the new ranking goes after the last one.
        insert(mRankingList, rank, getAdapterItemCount());
    }


    /**
     * Looks up the row's views once, when the holder is created; the header and the normal rows
     * both use it.
     */
    public class RankingItemHolder extends UltimateRecyclerviewViewHolder {
        TextView rankingTxt;
        TextView usernameTxt;
        TextView likesTxt;
        TextView likedTxt;
        ImageView mSilver;
        ImageView mRed;
        ImageView mGold;


        public RankingItemHolder (View itemView) {
            super(itemView);

            rankingTxt = (TextView)itemView.findViewById(R.id.table_user_ranking);
            usernameTxt = (TextView)itemView.findViewById(R.id.table_user_name);
            likesTxt = (TextView)itemView.findViewById(R.id.table_user_likes);
            likedTxt = (TextView)itemView.findViewById(R.id.table_user_liked);
            mSilver = (ImageView)itemView.findViewById(R.id.table_silver);
            mRed = (ImageView)itemView.findViewById(R.id.table_red);
            mGold = (ImageView)itemView.findViewById(R.id.table_gold);
        }
    }
}
