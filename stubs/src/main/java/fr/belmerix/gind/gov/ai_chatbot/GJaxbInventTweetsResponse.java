/* Stand-in for the AI chatbot service's inventTweets response: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.ai_chatbot;

import fr.belmerix.gind.tweet.GJaxbTweetObject;

import java.util.ArrayList;
import java.util.List;

public class GJaxbInventTweetsResponse extends GJaxbResourcesResponse {

    protected List<GJaxbTweetObject> tweet;

    public List<GJaxbTweetObject> getTweet() {
        if (tweet == null) {
            tweet = new ArrayList<GJaxbTweetObject>();
        }
        return tweet;
    }
}
