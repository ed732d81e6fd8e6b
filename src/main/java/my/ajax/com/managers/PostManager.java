/*
 * Process-wide singleton holding one list of posts that callers append to, replace or index into,
 * and from whose size it derives page numbers.
 */
package my.ajax.com.managers;

import java.util.ArrayList;

import my.ajax.com.models.Post;

public class PostManager {

    public final static String POST_POSITION_KEY = "post_position";
    public final static String SHOW_COMMENTS_KEY = "show_comments";

    private static PostManager sPostManager;
    private ArrayList<Post> mPostList = new ArrayList<>();

    /**
     * Synchronized so that two first calls at the same time cannot create two instances with
     * separate lists.
     */
    public static synchronized PostManager getInstance() {
        if (sPostManager == null) {
            sPostManager = new PostManager();
        }
        return sPostManager;
    }

    public void addPosts(ArrayList<Post> postList){
        mPostList.addAll(postList);
    }


    public ArrayList<Post> getPosts() {
        return mPostList;
    }

    public void setPosts(ArrayList<Post> postList) {
        mPostList.clear();
        mPostList.addAll(postList);
    }

    public int getItemCount(){
        return mPostList.size();
    }

    // Pages hold 10 posts each.
    public int getCurrentPageNumber(){
        // Last filled page: 25 posts give 24/10 = 2, and an empty list gives -1/10, which
        // truncates to 0.
        return (mPostList.size() - 1)/10;
    }

    public int getNextPageNumber(){
        // First page not yet full: 25 posts give 2 and 30 give 3.
        return mPostList.size()/10;
    }


    public int getFirstPageNumber(){
        return 0;
    }

    public Post getPost(int position){
        return mPostList.get(position);
    }


}
