// Stand-in for androidx.recyclerview (an AAR with resources and a tree of AARs this Maven build cannot compile): only the ViewHolder type the code names.
package androidx.recyclerview.widget;

public class RecyclerView {
    public abstract static class ViewHolder {
    }
}
