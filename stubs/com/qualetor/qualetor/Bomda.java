package com.qualetor.qualetor;

/**
 * A stand-in for the ad service, which is not rebuilt here: it loads and shows no ad, and its
 * banner takes no room on the screen.
 */
public class Bomda
{
    public static int banner_height = 0;

    public void loadFullScreen()
    {
    }

    public void showBanner()
    {
    }

    public void showFullScreen()
    {
    }

    public void hideBanner()
    {
    }
}
