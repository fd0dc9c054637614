/*
 * Stand-in for Google Play services' instance-id token, which the Robolectric host lacks: a
 * Robolectric shadow of FirebaseInstanceId, registered in robolectric.properties. It gives this
 * install one token, the value of -Dtoken when set, else a fresh random one, and nothing else.
 */
package com.lorriza.deagucnc.stubs;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.events.Subscriber;
import com.google.firebase.heartbeatinfo.HeartBeatInfo;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.platforminfo.UserAgentPublisher;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.UUID;
import java.util.concurrent.Executor;

@Implements(FirebaseInstanceId.class)
public class ShadowFirebaseInstanceId {
    private static final String ID = UUID.randomUUID().toString();
    // Real tokens hold a ':' between the instance id and the rest, which URL-encoding changes.
    private static final String TOKEN = System.getProperty("token", ID + ":" + UUID.randomUUID());
    private static FirebaseInstanceId instance;
    // The library's (obfuscated) class holding the app's id metadata, in firebase-iid 20.0.1.
    private static final String METADATA = "com.google.firebase.iid.zzai";

    @Implementation
    protected static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = ReflectionHelpers.callConstructor(FirebaseInstanceId.class,
                    ClassParameter.from(FirebaseApp.class, null),
                    ClassParameter.from(ReflectionHelpers.loadClass(
                            FirebaseInstanceId.class.getClassLoader(), METADATA), null),
                    ClassParameter.from(Executor.class, null),
                    ClassParameter.from(Executor.class, null),
                    ClassParameter.from(Subscriber.class, null),
                    ClassParameter.from(UserAgentPublisher.class, null),
                    ClassParameter.from(HeartBeatInfo.class, null));
        }
        return instance;
    }

    /**
     * The library's inner constructor; its public one delegates here. The real body needs an
     * initialized FirebaseApp and starts token syncing; this instance needs nothing.
     */
    @Implementation
    protected void __constructor__(FirebaseApp app, @ClassName(METADATA) Object metadata,
                                   Executor first, Executor second, Subscriber subscriber,
                                   UserAgentPublisher publisher, HeartBeatInfo heartBeatInfo) {
    }

    @Implementation
    protected Task<InstanceIdResult> getInstanceId() {
        // Tasks.forResult gives an already complete task, so getResult() answers at once. The
        // library's task completes only later, and getResult() before then throws.
        return Tasks.forResult(new InstanceIdResult() {
            @Override
            public String getId() {
                return ID;
            }

            @Override
            public String getToken() {
                return TOKEN;
            }
        });
    }
}
