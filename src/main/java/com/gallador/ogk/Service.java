package com.gallador.ogk;

import android.content.Intent;
import android.os.Bundle;

/**
 * A game service registered with ServicesManager. Every hook is empty; a service overrides the
 * ones it needs.
 */
public class Service {
    public void init() {
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
