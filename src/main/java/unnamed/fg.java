package unnamed;

import si.obvaro.app.RproPlayApplication;

/** The Meta start callback: logs the start for the country. */
public final class fg implements Runnable {
    public final String country;

    public fg(String country) {
        this.country = country;
    }

    @Override
    public void run() {
        RproPlayApplication.a(country);
    }
}
