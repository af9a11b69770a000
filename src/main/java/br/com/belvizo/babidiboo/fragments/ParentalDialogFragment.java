/*
 * Shows a parental puzzle: three distinct numbers are drawn at random from a string array, and the
 * user must tap the grid buttons at those same positions. The answer indexes and the running
 * selection count are shared between onCreateView and the buttons' click listeners. On the third
 * selection, onSuccess runs only if the choice is correct, and the dialog closes either way.
 * onStart makes the window background transparent and onResume sets the window size from dimension
 * resources.
 */
package br.com.belvizo.babidiboo.fragments;

import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.TextView;

import br.com.belvizo.babidiboo.R;

import java.util.Random;

@SuppressLint("ValidFragment")
public class ParentalDialogFragment extends DialogFragment {

    /**
     * Runs only after a correct answer; it is null when the system rebuilt the dialog.
     */
    private Runnable onSuccess;
    /**
     * These indexes point into parental_numbers and are also the grid positions that count as
     * correct.
     */
    private int firstAnswer;
    private int secondAnswer;
    private int thirdAnswer;

    /**
     * How many buttons are selected right now; taps raise it and un-taps lower it.
     */
    private int selectedCount;

    public ParentalDialogFragment(Runnable onSuccess) {
        this.onSuccess = onSuccess;
    }

    /**
     * The system recreates the dialog through this one, after a rotation for example; onSuccess
     * is then null.
     */
    public ParentalDialogFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {

        View view = inflater.inflate(R.layout.dialog_parental, null, false);

        TextView n1 = view.findViewById(R.id.firstNumber);
        TextView n2 = view.findViewById(R.id.secondNumber);
        TextView n3 = view.findViewById(R.id.thirdNumber);

        // Needs at least three entries, or the loops below cannot find three distinct indexes and
        // never end.
        String[] numbers = getResources().getStringArray(R.array.parental_numbers);

        Random r = new Random();

        firstAnswer = r.nextInt(numbers.length);

        // Draws again until each index is different, so three separate buttons are needed.
        do {
            secondAnswer = r.nextInt(numbers.length);
        }   while (secondAnswer == firstAnswer);

        do {
            thirdAnswer = r.nextInt(numbers.length);
        }   while (thirdAnswer == firstAnswer || thirdAnswer == secondAnswer);

        // The check later compares grid positions against these indexes, so grid child i stands
        // for numbers[i].
        n1.setText(numbers[firstAnswer]);
        n2.setText(numbers[secondAnswer]);
        n3.setText(numbers[thirdAnswer]);

        GridLayout grid = view.findViewById(R.id.parentalButtons);


        // Every button gets its own listener, and all of them update the same selectedCount.
        for(int i = 0; i < grid.getChildCount(); ++i)
        {
            View nextChild = grid.getChildAt(i);

            nextChild.setOnClickListener(createDigitClickListener());
        }

        return view;

    }

    public void onResume() {

        super.onResume();

        Resources r = this.getResources();

        int w = r.getDimensionPixelSize(R.dimen.parental_width);
        int h = r.getDimensionPixelSize(R.dimen.parental_height);

        // Sizes the window here because the view was inflated without a parent and carries no
        // layout size.
        getDialog().getWindow().setLayout(w, h);

    }

    public void onStart() {
        super.onStart();

        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    /**
     * True when every selected child's index is one of the three answers. With exactly three
     * selected and three distinct answers, only the exact set passes; for example, answers 2, 5, 8
     * with selection 2, 5, 7 fail at 7.
     */
    private boolean isSelectionCorrect() {

        GridLayout grid = getView().findViewById(R.id.parentalButtons);

        for(int i = 0; i < grid.getChildCount(); ++i) {

            View child = grid.getChildAt(i);

            if (child.isSelected()) {

                if (i != firstAnswer && i != secondAnswer && i != thirdAnswer) {

                    return false;

                }

            }

        }

        return true;

    }

    private View.OnClickListener createDigitClickListener() {

        return new View.OnClickListener() {


            @Override
            public void onClick(View view) {

                if (view.isSelected()) {
                    view.setSelected(false);
                    selectedCount--;
                } else {

                    view.setSelected(true);
                    selectedCount++;

                    // The third selection closes the dialog whether right or wrong, so a wrong try
                    // needs the dialog opened again.
                    if (selectedCount == 3) {

                        if (isSelectionCorrect()) {
                            if (onSuccess != null) {
                                onSuccess.run();
                            }
                        }

                        dismiss();

                    }

                }

            }
        };

    }

}
