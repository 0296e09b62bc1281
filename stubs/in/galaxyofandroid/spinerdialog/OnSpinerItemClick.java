// Stand-in for the third-party library in.galaxyofandroid.spinerdialog, which no registry here
// serves: only what this app calls.
package in.galaxyofandroid.spinerdialog;

public interface OnSpinerItemClick {
    /**
     * item is the tapped text and position its index in the list given to SpinnerDialog.
     */
    void onClick(String item, int position);
}
