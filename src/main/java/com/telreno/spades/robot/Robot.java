/*
 * Routes a robot seat's bid or card choice to the partnership or solo strategy according to the
 * partnership type in the RobotData. Both entry points dispatch the same way, and any other value,
 * including null, raises a RuntimeException instead of returning a default.
 */
package com.telreno.spades.robot;

import com.telreno.spades.service.offline.Card;
import com.telreno.spades.service.offline.RobotData;
import com.telreno.spades.service.offline.RobotData.PartnershipType;

public class Robot {

    /**
     * Returns the chosen strategy's bid unchanged, with no range check here, so any limits on a
     * legal bid must hold inside PartnershipRobot or SoloRobot.
     */
    public static int bid(RobotData robotData) {
        int bid;
        PartnershipType partnershipType = robotData.getPartnershipType();
        if (partnershipType == PartnershipType.Partnership) {
            bid = PartnershipRobot.bid(robotData);
        } else if (partnershipType == PartnershipType.Solo) {
            bid = SoloRobot.bid(robotData);
        } else {
            throw new RuntimeException("Unrecognized partnership type [" + partnershipType + "]");
        }
        return bid;
    }

    public static Card play(RobotData state) {
        Card ret;

        PartnershipType partnershipType = state.getPartnershipType();
        if (partnershipType == PartnershipType.Solo) {
            ret = SoloRobot.play(state);
        } else if (partnershipType == PartnershipType.Partnership) {
            ret = PartnershipRobot.play(state);
        } else {
            throw new RuntimeException("Unrecognized partnership type [" + partnershipType + "]");
        }
        return ret;
    }
}
