package in.melroro.team_raghani.activities;

import in.melroro.team_raghani.activities.transaction.OpenOrderIII;

public class Attendance {

    /**
     * POSTs argument 1 as JSON to the URL in argument 0, like the order post it extends.
     */
    public static class PostAttn extends OpenOrderIII.Post {

        /**
         * Adds nothing to the order post; replies reach postInterface the way the order post
         * delivers them.
         */
        public PostAttn(PostInterface postInterface) {
            super(postInterface);
        }
    }
}
