package com.lorvavex.mybuskaki.ui.arrival;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lorvavex.mybuskaki.MainActivity;
import com.lorvavex.mybuskaki.R;
import com.lorvavex.mybuskaki.TestHost;
import com.lorvavex.mybuskaki.domain.Preferences;
import com.lorvavex.mybuskaki.viewmodel.AppViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ArrivalBoardTest
{
    @Test
    public void explore()
    {
        MainActivity activity = TestHost.startMainActivity().get();
        ArrivalFragment arrival = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof ArrivalFragment) arrival = (ArrivalFragment) f;
        System.out.println("arrival " + arrival);
        for (Fragment f : arrival.getChildFragmentManager().getFragments())
            System.out.println(" page " + f.getTag() + " " + f);
        AppViewModel.get(activity).navigateToBusStop(activity, "27031");
        TestHost.waitFor(() -> false);
        for (Fragment f : arrival.getChildFragmentManager().getFragments())
        {
            System.out.println(" page " + f.getTag() + " " + f);
            for (Fragment c : f.getChildFragmentManager().getFragments())
            {
                System.out.println("   child " + c);
                if (c.getView() != null) print(c.getView(), "    ");
            }
        }
    }

    private static void print(View v, String indent)
    {
        String s = v.getClass().getSimpleName() + (v.getId() > 0 ? " " + v.getResources().getResourceEntryName(v.getId()) : "")
                + " vis=" + v.getVisibility() + (v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : "");
        System.out.println(indent + s);
        if (v instanceof ListView) System.out.println(indent + " adapter count " + ((ListView) v).getAdapter().getCount());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent + "  ");
    }
}
