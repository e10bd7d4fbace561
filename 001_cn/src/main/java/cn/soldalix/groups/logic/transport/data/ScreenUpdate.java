/*
 * Request body that lists screens by id with a status string for each; both levels are filled
 * through setters.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class ScreenUpdate {

    private List<ScreenStatus> screens;

    public void setScreens(List<ScreenStatus> screens) {
        this.screens = screens;
    }

    public static class ScreenStatus {
        private Long id;
        private String status;

        public void setId(Long id) {
            this.id = id;
        }

        public void setStatus(String status) {
            this.status = status;
        }
    }
}
