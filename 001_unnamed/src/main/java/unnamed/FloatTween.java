/*
 * Animates a float from one end to the other by adding a fixed step on each step() call, clamping
 * at the far end and calling complete() there. The step is only recomputed after setDuration has
 * run once; until then it stays at 0.1.
 */
package unnamed;

public final class FloatTween extends Widget {
    private float current;
    private float from = 0.0f;
    private float to = 1.0f;
    private float step = 0.1f;
    private boolean started2 = true;

    public final void setRange(float from, float to) {
        this.from = from;
        this.to = to;
        this.current = from;
        this.updateStep();
    }

    public final void setDuration(int duration) {
        super.setDuration(duration);
        this.started2 = false;
        this.updateStep();
    }

    public final void toggle() {
        super.toggle();
        float tmp = this.from;
        this.from = this.to;
        this.to = tmp;
    }

    public final void reset() {
        super.reset();
        this.current = this.from;
        // toggle swaps the ends without touching the step, so here the step's sign is turned to
        // point toward to.
        if (this.to > this.from) {
            if (this.step < 0.0f) {
                this.step = -this.step;
            }
        } else if (this.step > 0.0f) {
            this.step = -this.step;
        }
    }

    public final float getCurrent() {
        return this.current;
    }

    public final int getCurrentInt() {
        return (int) this.current;
    }

    protected final boolean shouldFinish() {
        return false;
    }

    private void updateStep() {
        if (!this.started2) {
            // Example: going from 0 to 1 over duration 10 gives a step of 0.1, and going from 1 to
            // 0 gives -0.1.
            this.step = Math.abs(this.from - this.to) / this.duration;
            if (this.from > this.to) {
                this.step = -this.step;
            }
        }
    }

    protected final void step() {
        this.current += this.step;
        if (this.step > 0.0f) {
            if (this.current >= this.to) {
                this.current = this.to;
                this.complete();
            }
        } else if (this.current <= this.to) {
            this.current = this.to;
            this.complete();
        }
    }
}
