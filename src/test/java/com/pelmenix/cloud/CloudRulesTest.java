package com.pelmenix.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.pelmenix.cloud.model.PriceParser;
import com.pelmenix.cloud.profile.ClientDevice;
import com.pelmenix.cloud.profile.ContactEntry;
import com.pelmenix.cloud.profile.UserAccount;
import com.pelmenix.cloud.util.CurrencyUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.text.ParseException;

@RunWith(RobolectricTestRunner.class)
public class CloudRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void eachUsersSettingsAndContactsAreKeptApart() {
        CloudRepository repo = CloudRepository.getInstance(context);
        repo.setDataUsageLimit(5 * 1024 * 1000L, "a");
        repo.setZeroTouchEnabled(false, "a");
        repo.addUsage(3, "a");
        repo.addUsage(4, "a");
        assertEquals(5 * 1024 * 1000L, repo.getUsageLimit("a"));
        assertEquals(CloudRepository.DEFAULT_LIMIT, CloudRepository.get(context).getUsageLimit("b"));
        assertFalse(repo.hasZeroTouchFlag("a"));
        assertTrue(repo.isZeroTouchEnabled("b"));
        assertEquals(7 * 1024, repo.getUsedAmount("a"));
        assertEquals(0, repo.getUsedAmount("b"));

        CloudCache cache = CloudCache.getInstance(context);
        ContactEntry giga = new ContactEntry();
        giga.setNumber("1");
        giga.setType(ContactEntry.Type.GIGA);
        giga.setValue("10");
        cache.saveContact(giga, "a");
        giga.setValue("20");
        cache.saveContact(giga, "a");
        assertEquals(1, cache.contacts("a").size());
        assertEquals("20", cache.contacts("a").get(0).value());
        assertTrue(cache.contacts("b").isEmpty());
    }

    @Test
    public void servicesAndScreensFindTheSignedInUserUnderOneKey() {
        UserAccount user = new UserAccount();
        user.setInternalId("42@GoogleLogin-notemail");
        CloudSession.getInstance(context).setUser(user);
        com.pelmenix.cloud.model.UserAccount seen = CloudSession.get(context).getUserAccount();
        assertEquals(user.getInternalId(), seen.getId());
        assertEquals(seen.getId(), CloudSession.get(context).currentUser().usageKey());
        CloudSession.getInstance(context).clear();
        assertEquals(null, CloudSession.getInstance(context).getCurrentUser());
    }

    @Test
    public void usageIsAccumulatedAcrossCounterRestartsAndNotWhilePaused() {
        long[] counters = {1000, 0};
        UsageTracker tracker = UsageTracker.getInstance();
        tracker.reset();
        tracker.setSource(new UsageTracker.Source() {
            public long rxBytes() { return counters[0]; }
            public long txBytes() { return counters[1]; }
        }, null);
        tracker.setStartTime(0);
        counters[0] += 4096;
        counters[1] += 2048;
        tracker.update(1000);
        assertEquals(6144.0, tracker.getRate(), 0);
        counters[0] = 1024; // the counter started over
        tracker.update(2000);
        tracker.setPaused(true);
        counters[0] += 8192;
        tracker.update(3000);
        tracker.setPaused(false);
        tracker.setSource(null, null);
        assertEquals(5, tracker.getDownloaded());
        assertEquals(2, tracker.getUploaded());
    }

    @Test
    public void hotspotTrafficIsSharedAmongItsWifiClients() throws Exception {
        File root = Files.createTempDirectory("hotspot").toFile();
        File arp = new File(root, "proc/net/arp");
        File tx = new File(root, "sys/class/net/wlan1/statistics/tx_bytes");
        arp.getParentFile().mkdirs();
        tx.getParentFile().mkdirs();
        Files.write(arp.toPath(), ("IP address HW type Flags HW address Mask Device\n"
                + "192.168.43.2 0x1 0x2 aa:aa:aa:aa:aa:01 * wlan1\n"
                + "192.168.43.3 0x1 0x2 aa:aa:aa:aa:aa:02 * wlan1\n"
                + "192.168.43.4 0x1 0x0 aa:aa:aa:aa:aa:03 * wlan1\n"
                + "10.0.0.1 0x1 0x2 aa:aa:aa:aa:aa:04 * eth0\n").getBytes());
        Files.write(tx.toPath(), "1000".getBytes());
        HotspotManager manager = new HotspotManager(root);
        assertEquals(2, manager.getHotspotInfo().getClients().size());
        Files.write(tx.toPath(), String.valueOf(1000 + 8192).getBytes());
        ClientDevice client = manager.getHotspotInfo().getClients().get(0);
        client.updateUsage();
        assertEquals(4, client.getDownloadUsage());
        assertEquals(0, client.getUploadUsage());
    }

    @Test
    public void pricesAndCurrenciesAreParsed() throws ParseException {
        PriceParser parser = new PriceParser();
        parser.parse("Cafe_2.5@simplify");
        assertEquals(2.5, parser.getPrice(), 0);
        parser.parse("7");
        assertEquals(7.0, parser.getPrice(), 0);
        try {
            parser.parse("HomeWifi");
            throw new AssertionError("a network without price tag parsed");
        } catch (ParseException expected) {
        }
        assertEquals(2, CurrencyUtil.getCurrencyType("usd"));
        assertEquals(2, CurrencyUtil.toCode("GHS"));
        assertEquals("INR", CurrencyUtil.toName(CurrencyUtil.toCode("INR")));
        assertEquals("USD", CurrencyUtil.toName(CurrencyUtil.toCode("GHS")));
    }
}
