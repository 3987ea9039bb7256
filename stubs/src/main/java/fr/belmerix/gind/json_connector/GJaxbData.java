/* Stand-in for the JSON connector's event data. */
package fr.belmerix.gind.json_connector;

import fr.belmerix.gind.tweet.GJaxbTweetObject;

public class GJaxbData {

    protected Social social;

    public Social getSocial() {
        return social;
    }

    public void setSocial(Social social) {
        this.social = social;
    }

    public static class Social {

        protected Value value;

        public Value getValue() {
            return value;
        }

        public void setValue(Value value) {
            this.value = value;
        }

        public static class Value {

            protected GJaxbTweetObject tweet;

            public GJaxbTweetObject getTweet() {
                return tweet;
            }

            public void setTweet(GJaxbTweetObject tweet) {
                this.tweet = tweet;
            }
        }
    }
}
