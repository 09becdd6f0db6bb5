/*
 * Empty screen that takes all BaseActivity behaviour and needs no login.
 */
package com.galtaza.activity;

public class Guide extends BaseActivity {
}
