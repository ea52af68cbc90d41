package com.lorsalor.ads;

/**
 * This is a basic physics engine to keep track of object position and velocity.
 */
public class LorsalorTravelModel {
  /**
   * Scales both velocity and position updates. Acceleration in meters per second squared becomes
   * movement in pixels.
   */
  private final float pixelsPerMeter = 30.0f;

  /**
   * Time of the last updatePhysics() call
   */
  private volatile long lastTimeMs = -1L;

  /**
   * This constant is the percentage of "speed" that the sphere will have
   * after it bounces off the wall.
   */
  private final static float rebound = 0.6f;

  /**
   * This is the minimum speed that the sphere must be moving away from the wall.
   * If the speed is less then that, then no rebound will occur.  This prevents
   * things from jittering against the wall
   */
  private final static float STOP_BOUNCING_VELOCITY = 2.0f;

  /**
   * We make this a public shared object allowing the physic engine and
   * the renderer to be synchronized.  Multiple Threads will access it.
   */
  public final Object LOCK = new Object();
  private int offsetX, offsetY;
  private int cWidth, cHeight;
  private float width;
  private float height;
  public float posX;
  public float posY;
  private float velocityX;
  private float velocityY;
  private float accelX;
  private float accelY;

  public void setAccel(float x, float y) {
    synchronized (LOCK) {
      accelX = x;
      accelY = y;
    }
  }

  /**
   * These values set the bounce bounds used by updatePhysics.
   */
  public void setSize(int width, int height, int offsetX, int offsetY, int cWidth, int cHeight) {
    this.width = width;
    this.height = height;
    this.offsetX = offsetX;
    this.offsetY = offsetY;
    this.cWidth = cWidth;
    this.cHeight = cHeight;
  }

  /**
   * Places the object and zeroes its velocity. Acceleration is kept.
   */
  public void move(int left, int top) {
    synchronized (LOCK) {
      posX = left;
      posY = top;
      velocityX = 0;
      velocityY = 0;
    }
  }

  public void updatePhysics() {

    float cLWidth, cLHeight;
    float x, y, vX, vY, aX, aY;

    // Takes a snapshot under LOCK so the step is computed without holding it. The results are
    // written back in a second locked block.
    synchronized (LOCK) {
      cLWidth = this.cWidth;
      cLHeight = this.cHeight;
      x = posX;
      y = posY;
      vX = velocityX;
      vY = velocityY;
      aX = accelX;
      // Y is negated, so a positive accelY moves the object toward smaller y.
      aY = -accelY;
    }

    // nothing to do until the container size is known
    if (cLWidth <= 0 || cLHeight <= 0) return;

    // Add a little bit to the velocity and position or bounce the sphere of the wall.
    long now = System.currentTimeMillis();
    if (lastTimeMs < 0) {
      // first call only records the time
      lastTimeMs = now;
      return;
    }
    long lastTimeCopy = lastTimeMs;

    lastTimeMs = now;
    // dt is in milliseconds. With dt 20 and aX 10, vX gains 10*0.02*30 = 6, and x then moves
    // 6*0.02*30 = 3.6 px.
    float dt = now - lastTimeCopy;

    vX += aX * dt / 1000.f * pixelsPerMeter;
    vY += aY * dt / 1000.f * pixelsPerMeter;
    x += vX * dt / 1000.f * pixelsPerMeter;
    y += vY * dt / 1000.f * pixelsPerMeter;

    boolean bouncedOnY = false, bouncedOnX = false;
    // Check for bounce on y
    if (y < -1 * offsetY) {
      y = -1 * offsetY;
      // rebound 0.6 reverses direction and keeps 60% of speed: 10 becomes -6.
      vY = -vY * rebound;
      bouncedOnY = true;
    } else if (y + height - offsetY > cLHeight) {
      y = cLHeight - height + offsetY;
      vY = -vY * rebound;
      bouncedOnY = true;
    }

    if (bouncedOnY) {
      // If velocity is too small then stop moving (prevents object jitter against the wall).
      if (Math.abs(vY) < STOP_BOUNCING_VELOCITY) {
        vY = 0;
      }
    }

    // Check for bounce on x
    if (x < -1 * offsetX) {
      x = -1 * offsetX;
      vX = -vX * rebound;
      bouncedOnX = true;
    } else if (x + width - offsetX > cLWidth) {
      x = cLWidth - width + offsetX;
      vX = -vX * rebound;
      bouncedOnX = true;
    }

    if (bouncedOnX) {
      // If velocity is too small then stop moving (prevents object jitter against the wall)
      if (Math.abs(vX) < STOP_BOUNCING_VELOCITY) {
        vX = 0;
      }
    }

    synchronized (LOCK) {
      posX = x;
      posY = y;
      velocityX = vX;
      velocityY = vY;
    }
  }
}
