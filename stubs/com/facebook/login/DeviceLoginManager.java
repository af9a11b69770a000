// Stand-in for the Facebook SDK's DeviceLoginManager: the same stand-in login screen.
package com.facebook.login;

public class DeviceLoginManager extends LoginManager {

    private static DeviceLoginManager instance;

    public static DeviceLoginManager getInstance() {
        if (instance == null) {
            instance = new DeviceLoginManager();
        }
        return instance;
    }
}
