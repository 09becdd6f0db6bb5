package com.baidu.frontia;

import android.app.Application;

/**
 * Stand-in for Baidu Frontia's FrontiaApplication (the Application base class of Baidu's cloud
 * services, which can't be had here): a plain Application.
 */
public class FrontiaApplication extends Application {
}
