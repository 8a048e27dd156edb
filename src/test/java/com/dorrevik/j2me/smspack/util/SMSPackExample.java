/*
 * Loads the SMS pack reader through a class loader that runs its class bytes through
 * MicroEmulator's instrumentation, with record stores kept in memory. The static initializer must
 * finish before info is called. It sets a proxy emulator and the resource loader's class loader,
 * but only where none is set yet, and then resolves getSMSPackInfo once into READ. info calls that
 * handle and unwraps the reflective exception. main prints one lookup and then a save-and-reload
 * round trip through RmsUtil.
 */
package com.dorrevik.j2me.smspack.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.classloader.ClassPreprocessor;
import org.microemu.app.classloader.InstrumentationConfig;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs the SMS pack helpers in a plain JVM: RMS in memory, and SMSPackInfoReader loaded as MicroEmulator loads MIDlet
 * classes, because its Object.class.getResourceAsStream("/dcn.bin") finds nothing on Java 9+ otherwise.
 */
public class SMSPackExample {
    /**
     * Resolved on the instrumented copy of the reader. Invoking it runs that copy, not the class
     * the application loader would give.
     */
    private static final Method READ;

    static {
        ClassLoader app = SMSPackExample.class.getClassLoader();
        MemoryRecordStoreManager rms = new MemoryRecordStoreManager();
        // The proxy is installed only when no emulator is set yet. An emulator already set in this
        // JVM is kept, and its record stores are used instead of the memory ones.
        if (MIDletBridge.getMicroEmulator() == null) {
            // The handler ignores the method and its arguments and returns rms for every call. Any
            // call on this emulator yields the memory record store manager.
            MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(app,
                    new Class[] {MicroEmulator.class}, (p, m, a) -> rms));
        }
        // Left as it is when already set; otherwise resources are looked up through the
        // application loader.
        if (MIDletResourceLoader.classLoader == null) {
            MIDletResourceLoader.classLoader = app;
        }
        String name = SMSPackInfoReader.class.getName();
        // Every class but the reader is delegated to the application loader. Only the reader is
        // read as bytes, instrumented and defined here. SMSPackInfoVO therefore comes from the
        // parent loader, which is why the cast in info works.
        ClassLoader midlet = new ClassLoader(app) {
            protected Class<?> loadClass(String n, boolean r) throws ClassNotFoundException {
                if (!n.equals(name)) {
                    return super.loadClass(n, r);
                }
                // The resource path is the binary name with dots turned into slashes, and a
                // default InstrumentationConfig is passed.
                byte[] b = ClassPreprocessor.instrument(getResourceAsStream(n.replace('.', '/') + ".class"),
                        new InstrumentationConfig());
                return defineClass(n, b, 0, b.length);
            }
        };
        try {
            // Looks up the static method by its five parameter types. If the class or the method
            // is missing, this becomes an ExceptionInInitializerError, and the class fails to
            // initialize.
            READ = midlet.loadClass(name).getMethod("getSMSPackInfo", String.class, String.class, String.class,
                    String.class, int.class);
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** SMSPackInfoReader.getSMSPackInfo. */
    static SMSPackInfoVO info(String cpId, String gameId, String actionId, String eqpId, int fee) throws Throwable {
        try {
            return (SMSPackInfoVO) READ.invoke(null, cpId, gameId, actionId, eqpId, fee);
        } catch (InvocationTargetException e) {
            // Rethrows the reader's own exception, such as the IllegalArgumentException for bad
            // parameters, instead of the reflective wrapper, so tests can assert on it.
            throw e.getCause();
        }
    }

    /**
     * Looks up cp 101, game 203, no action or equipment id, fee 10. It then checks the payment
     * flag before and after saving a payment of 10 and reads the stored amount back.
     */
    public static void main(String[] args) throws Throwable {
        SMSPackInfoVO v = info("101", "203", null, null, 10);
        System.out.println("send \"" + v.getFeeSMSContent() + "\" to " + v.getFeeSMSNum() + ": "
                + v.getFeeSMSCnt() + " x " + v.getFeeSMSUnitPrice() + " yuan");
        System.out.println("paid before: " + RmsUtil.isPayFinish("101", "203", null, 10));
        v.setPayedMoney(10);
        RmsUtil.savePayResult(v, "101", "203", null, 10);
        System.out.println("paid after: " + RmsUtil.isPayFinish("101", "203", null, 10) + ", stored amount "
                + RmsUtil.loadFromRecordStore("101", "203", null, 10).getPayedMoney());
    }
}
