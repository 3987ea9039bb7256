package fr.belmerix.gind.generic.application;

import com.codahale.metrics.health.HealthCheck;

/**
 * Reports the application as healthy as long as it answers.
 */
public class DummyHealthCheck extends HealthCheck {

    /**
     * Never reports unhealthy. It shows only that the server still answers requests.
     */
    @Override
    protected Result check() throws Exception {
        return Result.healthy();
    }
}
