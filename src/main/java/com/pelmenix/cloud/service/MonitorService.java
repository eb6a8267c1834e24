/*
 * Runs a background check every 3.5 seconds that compares the device's tethering state, the
 * signed-in account's stored hotspot record and the connected Wi-Fi name, then starts or stops the
 * hotspot, user and zero-touch services to match. Each tick of MonitorTask reads the session and
 * repository singletons, reports hotspot state through updateState, and uses isServiceRunning so a
 * service is started only when absent and stopped only when present. The active flag carries over
 * between ticks and gates updateState. onCreate schedules the task and onDestroy cancels it.
 */
package com.pelmenix.cloud.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;

import com.pelmenix.cloud.CloudRepository;
import com.pelmenix.cloud.CloudSession;
import com.pelmenix.cloud.model.Hotspot;
import com.pelmenix.cloud.model.UserAccount;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

public class MonitorService extends Service {

	/**
	 * Created in onCreate and cancelled in onDestroy; a Timer runs MonitorTask on its own single
	 * background thread, not on the main thread.
	 */
	private Timer timer = null;
	/**
	 * Set true when the hotspot is reported ACTIVE and false when there is no hotspot record or no
	 * SSID; it persists across ticks and is read by updateState on the same timer thread.
	 */
	private boolean active = false;


	/**
	 * One pass of the decision tree. Every exception is caught at the end of run because an
	 * uncaught exception would end the Timer's thread and stop all later ticks.
	 */
	class MonitorTask extends TimerTask {
		@Override
		public void run() {
            try {
                Context ctx = MonitorService.this;

					// If getUserAccount returns null, getId throws here and the catch below ends
					// this tick before any service is touched.
					UserAccount account = CloudSession.getInstance(ctx).getUserAccount();
					Hotspot myHotspot = CloudRepository.getInstance(ctx).getHotspot(account.getId());

					// Tethering on: the stored hotspot must have a non-empty SSID for the hotspot
					// monitor to run; otherwise a running hotspot monitor is stopped.
					if (isHotspotEnabled()) {

							if (myHotspot != null) {
								if (myHotspot.getSsid() != null && !myHotspot.getSsid().isEmpty()) {
									// A PENDING status or no network skips only the state report;
									// the service switching below still happens.
									if (myHotspot.getStatus() != null && !myHotspot.getStatus().equals("PENDING") && hasNetworkConnection(ctx)) {

										// INACTIVE_REMOVE is reported as INACTIVE without setting
										// active, so updateState acts only if an earlier tick left
										// active true.
										if (myHotspot.getStatus().equals("INACTIVE_REMOVE")) {
											updateState("INACTIVE", myHotspot);
										} else {
											active = true;
											updateState("ACTIVE", myHotspot);
										}

									}

									// Hands over from the user monitor to the hotspot monitor.
									// stopService ends the service without calling its
									// onStartCommand, so the action set on the stop intent plays
									// no part in stopping it.
									if (!isServiceRunning(HotspotMonitorService.class)) {
										Intent i = new Intent(ctx, UserMonitorService.class);
										i.setAction("com.pelmenix.backend.userservice.stopforeground");
										ctx.stopService(i);

										i = new Intent(ctx, HotspotMonitorService.class);
										i.setAction("com.pelmenix.backend.hsservice.action.startforeground");
										ctx.startService(i);
									}
								} else if (isServiceRunning(HotspotMonitorService.class)) {
									Intent i = new Intent(ctx, HotspotMonitorService.class);
									i.setAction("com.pelmenix.backend.userservice.stopforeground");
									ctx.stopService(i);
								}
							} else if (isServiceRunning(HotspotMonitorService.class)) {
								Intent i = new Intent(ctx, HotspotMonitorService.class);
								i.setAction("com.pelmenix.backend.userservice.stopforeground");
								ctx.stopService(i);
							}
					} else {
							if (myHotspot != null) {
								if (myHotspot.getStatus() != null && !myHotspot.getStatus().equals("PENDING")) {
									if (myHotspot.getSsid() != null) {
										if (hasNetworkConnection(ctx)) {
											updateState("INACTIVE", myHotspot);
										}
									} else {
										active = false;
									}
								}
							} else {
								active = false;
							}

							// With no hotspot monitor running, the connected Wi-Fi name decides
							// the user monitor. getSSID usually returns the name in quotes, and
							// contains still matches, so a network named Lobby@simplify starts it.
							if (!isServiceRunning(HotspotMonitorService.class)) {
								WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
								WifiInfo wifiInfo = wm.getConnectionInfo();

								if (wifiInfo != null) {
									if (wifiInfo.getSSID().contains("@Simplify") || wifiInfo.getSSID().contains("@simplify")) {
										if (!isServiceRunning(UserMonitorService.class)) {
											Intent startIntent = new Intent(ctx, UserMonitorService.class);
											startIntent.setAction("com.pelmenix.backend.userservice.action.startforeground");
											startService(startIntent);
										}
									} else {
										// Names containing unknown ssid, the placeholder the
										// platform gives when the name can't be read, leave a
										// running user monitor alone instead of stopping it over a
										// missing name.
										if (isServiceRunning(UserMonitorService.class) && !wifiInfo.getSSID().contains("@Simplify") && !wifiInfo.getSSID().contains("@simplify") && !wifiInfo.getSSID().contains("unknown ssid")) {
											Intent stopIntent = new Intent(ctx, UserMonitorService.class);
											stopIntent.setAction("com.pelmenix.backend.userservice.stopforeground");
											stopService(stopIntent);
										}
									}
								}
							} else {
								// Hotspot monitor running while tethering is off: stop it once the
								// session no longer marks the hotspot active.
								if (!CloudSession.getInstance(MonitorService.this).isHotspotActive()) {
									Intent stopIntent = new Intent(MonitorService.this, HotspotMonitorService.class);
									stopIntent.setAction("com.pelmenix.backend.hsservice.stopforeground");
									stopService(stopIntent);
								}
							}
					}

				// Reached on every tick after the branches above; the auto-connect setting takes
				// precedence over zero-touch.
				if (CloudRepository.getInstance(MonitorService.this).isAutoConnectEnabled(account.getId())) {
                    // On Android 10 and later this return ends only the current tick. The
                    // zero-touch service is neither started nor stopped here, and the timer fires
                    // again as scheduled.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return;

                    if (!isServiceRunning(ZeroTouchService.class)) {
                        Intent startIntent = new Intent(MonitorService.this, ZeroTouchService.class);
                        startIntent.setAction("com.pelmenix.backend.zerotouch.action.startforeground");
                        startService(startIntent);
                    }
                } else if (CloudRepository.getInstance(MonitorService.this).isZeroTouchEnabled(account.getId())) {
                        if (!isServiceRunning(ZeroTouchService.class)) {
                            Intent startIntent = new Intent(MonitorService.this, ZeroTouchService.class);
                            startIntent.setAction("com.pelmenix.backend.zerotouch.action.startforeground");
                            startService(startIntent);
						}
					} else {
						// Neither setting is enabled, so a running zero-touch service is stopped.
						if (isServiceRunning(ZeroTouchService.class)) {
							Intent stopIntent = new Intent(ctx, ZeroTouchService.class);
							stopIntent.setAction("com.pelmenix.backend.zerotouch.stopforeground");
							stopService(stopIntent);
						}
					}

			} catch (Exception e) {
                e.printStackTrace();
            }
        }
	}

	/**
	 * Starts its thread only when active is true; with active false the call has no effect,
	 * whatever state is passed.
	 */
	private void updateState(String state, Hotspot hotspot) {
		if (active) {
			Thread StartActiveThread = new Thread() {
				@Override
				public void run() {
				}
			};
			StartActiveThread.start();
		}
	}

	/**
	 * Returns false when the manager is missing or the method can't be found or invoked. A null
	 * result would throw when unboxed to boolean; that is caught as NullPointerException and also
	 * gives false.
	 */
	private boolean isHotspotEnabled() {
		WifiManager wm = (WifiManager) this.getApplicationContext().getSystemService(WIFI_SERVICE);
		if (wm != null) {
			try {
				// isWifiApEnabled is a hidden API, so it is called via reflection
				Method method = wm.getClass().getMethod("isWifiApEnabled");
				return (Boolean) method.invoke(wm);
			} catch (NoSuchMethodException | NullPointerException | IllegalAccessException | InvocationTargetException e2) {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Matches by fully qualified class name against every entry the ActivityManager reports;
	 * Integer.MAX_VALUE places no limit on how many entries are returned.
	 */
	private boolean isServiceRunning(Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * On API 23 and later only the active network counts, and only if it uses a cellular or Wi-Fi
	 * transport, so an Ethernet-only active link gives false. Older versions return true if any
	 * known network is connected.
	 */
	private static boolean hasNetworkConnection(Context context) {
		if (context == null) {
			return false;
		}
		ConnectivityManager conman = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (conman == null) {
			return false;
		}
		if (Build.VERSION.SDK_INT >= 23) {
			final Network network = conman.getActiveNetwork();
			if (network != null) {
				final NetworkCapabilities capabilities = conman.getNetworkCapabilities(network);
				try {
					if (capabilities != null) {
						boolean hasMobileConnection = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
						boolean hasWiFiConnection = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
						if (hasMobileConnection || hasWiFiConnection) {
							return true;
						}
					}
				} catch (NullPointerException ignored) {
				}
			}
		} else {
			final NetworkInfo[] networkInfoArray = conman.getAllNetworkInfo();
			for (NetworkInfo ni : networkInfoArray) {
				if (ni.isConnected()) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		timer = new Timer();
		// The first run starts at delay 0, then runs repeat every 3500 ms at a fixed rate, so runs
		// that start late are caught up rather than skipped.
		timer.scheduleAtFixedRate(new MonitorTask(), 0, 3500);
		// Nearby-device discovery, which follows the hotspot session by itself, starts with the monitors.
		startService(new Intent(this, BLEDeviceMonitorService.class));
	}

	@Override
	public void onDestroy() {
		// Cancelling prevents further ticks; a tick that is already running still finishes.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY lets the system recreate the service after it is killed, and onCreate then
		// schedules a new timer.
		return START_STICKY;
	}

}
