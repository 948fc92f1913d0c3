package com.fenvora.finnsys;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import androidx.core.content.ContextCompat;
import com.fenvora.finnsys.common.ColorConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

    @Test
    public void numericIdsHeldByTheCodeResolveToTheirResources() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(ContextCompat.getColor(context, R.color.colorPrimary),
                ContextCompat.getColor(context, ColorConfig.PRIMARY_COLOR));
        assertEquals(ContextCompat.getColor(context, R.color.dashboardAppBarBg),
                ContextCompat.getColor(context, ColorConfig.DASHBOARD_APP_BAR_BG_COLOR));
        assertEquals(R.id.view_tree_lifecycle_owner, androidx.lifecycle.runtime.R.id.view_tree_lifecycle_owner);
    }
}
