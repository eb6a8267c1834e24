package passive.measure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.telephony.CellInfo;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.bradania.android.sdk.Models.Passive.PState;
import com.bradania.android.sdk.Room.AppDatabase;
import com.bradania.android.sdk.Services.PassiveMeasurementsService;

import app.debug.DebugManager;
import app.debug.NetworkUtils;
import app.debug.SdkPreferences;
import app.metrics.CellStateModule;
import app.tasks2.TaskRunner;
import backup.LogEntry;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class PassiveMeasurementTest {

    @Test
    public void aPeriodStoresOneSampleFromTheFedReadingsAndTheServiceStops() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the SDK's singletons keep an earlier test's application
        AppDatabase.INSTANCE = null;
        SdkPreferences.instance = null;
        DebugManager.instance = null;
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        // the device's part: an idle phone on LTE with data, one registered cell, in service
        ShadowTelephonyManager radio = shadowOf(app.getSystemService(TelephonyManager.class));
        radio.setCallState(TelephonyManager.CALL_STATE_IDLE);
        radio.setDataState(TelephonyManager.DATA_CONNECTED);
        radio.setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        CellInfo cell = CellInfoLteBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setCi(4711).setEarfcn(1300).setPci(7).setTac(9).setMcc("262").setMnc("01").build())
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-97).setRsrq(-11).build()).build();
        radio.setAllCellInfo(Collections.singletonList(cell));
        ServiceState inService = new ServiceState();
        inService.setState(ServiceState.STATE_IN_SERVICE);
        radio.setServiceState(inService);

        PassiveMeasurementsService service = Robolectric.buildService(PassiveMeasurementsService.class).create().get();
        for (int i = 0; i < 1000 && service.locationListener == null; i++) {
            Thread.sleep(10);
        }
        Location here = new Location("gps");
        here.setLatitude(52.52);
        here.setLongitude(13.40);
        here.setTime(System.currentTimeMillis());
        long start = System.currentTimeMillis();
        service.locationListener.onLocation(here);
        Thread.sleep(4500);
        service.stopOnTimeout();
        // the stop ends the measurement thread once its last sample is stored
        service.messageHandler.join(10000);
        assertFalse(service.messageHandler.isAlive());

        LogEntry stored = null;
        for (LogEntry row : AppDatabase.getInstance(app).backupDao().getAll()) {
            if ("logPassive".equals(row.type)) {
                assertEquals(null, stored);
                stored = row;
            }
        }
        JSONObject sample = new JSONObject(stored.data);
        assertTrue(sample.getLong("StartTimestamp") > 0 && sample.getLong("StartTimestamp") <= start && sample.getLong("FinishTimestamp") > start + 4000);
        assertTrue(sample.getInt("TotalCollectingTime") >= 2);
        assertEquals(52.52, sample.getJSONObject("Location").getDouble("Latitude"), 1e-9);
        JSONObject sim = sample.getJSONObject("Subscriptions").getJSONObject("subId_-1");
        // each module counted the fed state once a second (the save does not stop the sampling,
        // so the counts may differ by the sample in flight)
        for (String count : new String[] {"in_serv_state_tim", "access_netw_lte_data", "PS_Connected"}) {
            assertTrue(count, sim.getInt(count) >= 2);
        }
        assertTrue(sim.toString(), sim.toString().contains("\"LteRsrp\":{\"-97\""));
        assertTrue(sim.toString(), sim.getJSONObject("NetworkTypeList").getInt("LTE") >= 2);
    }

    @Test
    public void aModuleWithNoReadingsReportsNothing() {
        CellStateModule coverage = new CellStateModule(RuntimeEnvironment.getApplication(), 0);
        coverage.lastLocation = new Location("gps");
        new TaskRunner(21, coverage, new PState[] {new PState((TelephonyManager) null, 1)}).run();
        JSONObject json = new JSONObject();
        coverage.fillJson(json);
        assertFalse(coverage.isEnabled());
        assertEquals(0, json.length());
        // nor does the debug snapshot name a connection without a cell or a network
        Application app = RuntimeEnvironment.getApplication();
        assertNull(NetworkUtils.getCellNetworkType(null, app, app.getSystemService(TelephonyManager.class)));
    }
}
