package si.obvaro.app;

/** Runs one of two RproDisplayHost steps for an image binding, chosen by action. */
public final class ImageBindingTask implements Runnable {
    public final int action;
    public final RproDisplayHost.ImageBinding binding;
    public final RproDisplayHost host;

    /**
     * The arguments come in the order binding, host, action, which differs from the field order.
     */
    public ImageBindingTask(RproDisplayHost.ImageBinding b, RproDisplayHost h, int action) {
        this.action = action;
        binding = b;
        host = h;
    }

    @Override
    public void run() {
        // Only 0 selects detachImage. Every other value, not just 1, runs releaseBinding.
        switch (action) {
            case 0:
                RproDisplayHost.detachImage(binding, host);
                return;
            default:
                RproDisplayHost.releaseBinding(binding, host);
                return;
        }
    }
}
