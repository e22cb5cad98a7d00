package com.gallador.ogk;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the game services and hands each activity event to every one of them, in the order they
 * were added.
 */
public class ServicesManager {
    private static ServicesManager instance;

    private final List<Service> services = new ArrayList<Service>();

    public static synchronized ServicesManager getInstance() {
        if (instance == null) {
            instance = new ServicesManager();
        }
        return instance;
    }

    public void addService(Service service) {
        services.add(service);
    }

    /**
     * Returns the first registered service of the given class, or null when there is none.
     */
    public <T extends Service> T getService(Class<T> serviceClass) {
        for (Service service : services) {
            if (serviceClass.isInstance(service)) {
                return serviceClass.cast(service);
            }
        }
        return null;
    }

    public void init() {
        for (Service service : services) {
            service.init();
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        for (Service service : services) {
            service.onCreate(savedInstanceState);
        }
    }

    public void onStart() {
        for (Service service : services) {
            service.onStart();
        }
    }

    public void onResume() {
        for (Service service : services) {
            service.onResume();
        }
    }

    public void onPause() {
        for (Service service : services) {
            service.onPause();
        }
    }

    public void onStop() {
        for (Service service : services) {
            service.onStop();
        }
    }

    public void onDestroy() {
        for (Service service : services) {
            service.onDestroy();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (Service service : services) {
            service.onActivityResult(requestCode, resultCode, data);
        }
    }
}
