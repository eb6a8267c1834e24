// Kind 20 of app.core.TaggedDispatcher.onLocation (the Akamai test start), moved aside while the
// Akamai test classes it uses (android.support.v4.media.b_2, latency.*, sample.PingSample,
// dispatch.TaggedHandler, probe.ProbeCallback, runner.TaggedRunnable) are not in the build; it
// goes back into onLocation as "case 20:" once they are.
            case 20:
                ((android.support.v4.media.b_2) this.secondary).c = location;
                if (location == null) {
                    EDebug.l("AkamaiTest::Can't get user location");
                    ((android.support.v4.media.b_2) this.secondary).c(true);
                    break;
                }
                EDebug.l("AkamaiTest::Got location");
                String string = ((Bundle) ((android.support.v4.media.b_2) this.secondary).b).getString("protocol");
                if (string == null) {
                    ((android.support.v4.media.b_2) this.secondary).c(true);
                } else if (string.contentEquals("UDP")) {
                    android.support.v4.media.b_2 task = (android.support.v4.media.b_2) this.secondary;
                    Context context = (Context) this.primary;
                    EDebug.l("AkamaiTest::startUDPTest()");
                    Bundle params = (Bundle) task.b;
                    TaggedHandler listener = new TaggedHandler(task, 28);
                    UdpLatencyTest udpTest = new UdpLatencyTest();
                    udpTest.running = true;
                    udpTest.timeoutMs = 10000;
                    udpTest.sentCount = 0;
                    udpTest.receivedCount = 0;
                    udpTest.lostCount = 0;
                    udpTest.listener = listener;
                    // Only with both params and context present are host, sizes and the ping
                    // runner set up. Otherwise the test starts with just the fields above.
                    if (params != null && context != null) {
                        Context applicationContext = context.getApplicationContext();
                        udpTest.host = params.getString("host", "us-east-1.probe-server.example");
                        udpTest.port = params.getInt("port", 9999);
                        int duration = params.getInt("testDuration", 360);
                        udpTest.duration = duration;
                        int sleep = udpTest.sleep = params.getInt("sleep", 25);
                        udpTest.payloadLength = params.getShort("payloadLength", (short) 47);
                        udpTest.city = params.getString("city", "");
                        // With the defaults of 360 s and 25 ms, samples gets 360000 / 25 + 100 =
                        // 14500 slots, pingCount is 370 and pingDeadline is 370000 ms. A sleep of
                        // 0 throws ArithmeticException here.
                        int durationMs = duration * 1000;
                        udpTest.samples = new PingSample[durationMs / sleep + 100];
                        params.putInt("pingCount", 10 + duration);
                        params.putInt("pingDeadline", durationMs + 10000);
                        udpTest.pingRunner = new PingRunner(applicationContext, params);
                    }
                    task.e = udpTest;
                    udpTest.start();
                    android.support.v4.media.b_2 current = (android.support.v4.media.b_2) this.secondary;
                    // The kind 16 monitor is kept in h and started only after the test has
                    // started.
                    TaggedRunnable monitor = new TaggedRunnable(current, 16);
                    Thread thread = new Thread(monitor);
                    current.h = thread;
                    thread.start();
                } else if (string.contentEquals("TCP")) {
                    android.support.v4.media.b_2 task = (android.support.v4.media.b_2) this.secondary;
                    Context context = (Context) this.primary;
                    EDebug.l("AkamaiTest::startTCPTest()");
                    Bundle params = (Bundle) task.b;
                    ProbeCallback listener = new ProbeCallback(task, 1);
                    TcpLatencyTest tcpTest = new TcpLatencyTest();
                    tcpTest.running = true;
                    tcpTest.timeoutMs = 10000;
                    // Null means not configured. It is set only when the bundle holds the key, so
                    // a missing key leaves it null rather than true.
                    tcpTest.tcpNoDelay = null;
                    tcpTest.sentCount = 0;
                    tcpTest.receivedCount = 0;
                    tcpTest.lostCount = 0;
                    tcpTest.listener = listener;
                    if (params != null) {
                        Context applicationContext = context.getApplicationContext();
                        tcpTest.host = params.getString("host", "us-east-1.probe-server.example");
                        tcpTest.port = params.getInt("port", 9999);
                        int duration = params.getInt("testDuration", 120);
                        tcpTest.duration = duration;
                        int sleep = tcpTest.sleep = params.getInt("sleep", 200);
                        tcpTest.payloadLength = params.getShort("payloadLength", (short) 47);
                        if (params.containsKey("tcpNoDelay")) {
                            tcpTest.tcpNoDelay = params.getBoolean("tcpNoDelay", true);
                        }
                        tcpTest.city = params.getString("city", "");
                        // With the defaults of 120 s and 200 ms, samples gets 120000 / 200 + 100 =
                        // 700 slots, pingCount is 130 and pingDeadline is 130000 ms.
                        int durationMs = duration * 1000;
                        tcpTest.samples = new PingSample[durationMs / sleep + 100];
                        params.putInt("pingCount", duration + 10);
                        params.putInt("pingDeadline", durationMs + 10000);
                        tcpTest.pingRunner = new PingRunner(applicationContext, params);
                    }
                    task.f = tcpTest;
                    tcpTest.start();
                    android.support.v4.media.b_2 current = (android.support.v4.media.b_2) this.secondary;
                    TaggedRunnable monitor = new TaggedRunnable(current, 16);
                    Thread thread = new Thread(monitor);
                    current.h = thread;
                    thread.start();
                } else {
                    EDebug.l("@ AkamaiTest::Wrong protocol! Exit!");
                    ((android.support.v4.media.b_2) this.secondary).c(true);
                }
                break;
