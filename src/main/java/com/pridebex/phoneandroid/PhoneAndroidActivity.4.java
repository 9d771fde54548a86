package com.pridebex.phoneandroid;

import android.app.Activity;
import android.os.Build;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.FilterQueryProvider;
import java.util.List;

public class PhoneAndroidActivity extends Activity
        implements FilterQueryProvider {

    /**
     * Unit of work for the forms queue: the forms object the action targets (null when the action
     * only talks to the service) and the clicked view. The base run() does nothing, so every
     * listener supplies its own run() in an anonymous subclass.
     */
    private class FormsQueueElement implements Runnable {
        FormsObject forms_object;
        View view;

        FormsQueueElement (FormsObject _forms_object, View _view) {
            forms_object = _forms_object;
            view = _view;
        }

        public void run() {
        }
    }

    static PhoneAndroidActivity instance;

    public List<ListEntryData> listentry_data_list;
    public List<MessageData> message_data_list;

    /**
     * Speaker button. The fields are read and written only inside run(), so each press acts on the
     * state left by any earlier queued element.
     */
    private View.OnClickListener phone_speakerphone_click_listener = new View.OnClickListener() {
        public void onClick(View v) {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            if (PhoneAndroidService.isReady()) {
                forms_queue_dispatch(new FormsQueueElement(null, v) {
                    public void run() { 
                        // Speaker is forced on when on hook (the press also takes the line) or
                        // when the headset is the active route; otherwise the press toggles it.
                        // Example: offhook, headset not switched, speaker on gives false, so the
                        // press moves audio away from the speaker.
                        PhoneAndroidService.instance().speakerphoneEnabled = !PhoneAndroidService.instance().hookstateOffhook
                            || PhoneAndroidService.instance().headsetSwitched
                            || !PhoneAndroidService.instance().speakerphoneEnabled;

                        if (PhoneAndroidService.instance().speakerphoneEnabled) {   // use speakerphone
                            if (!PhoneAndroidService.instance().hookstateOffhook) {
                                // The flag is set before key 147 is sent, so a second press while
                                // offhook skips this block and does not send 147 again.
                                PhoneAndroidService.instance().hookstateOffhook = true;
                                trc("phone_speakerphone_click_listener: OFFHOOK");
                                PhoneAndroidService.instance().forms_event_keypress(147);
                                PhoneAndroidService.instance().dtmfActive = true;
                                // Waits on the forms queue after the keypress so
                                // update_phone_screen runs after the event has been posted.
                                forms_queue_wait();
                                update_phone_screen();
                            }
                            // The speaker takes over from the headset, so headsetSwitched is
                            // cleared. Without this, the next headset press would not send 149.
                            PhoneAndroidService.instance().headsetSwitched = false;
                            // Key 146 is sent only on the switch itself; repeated presses while
                            // already on speaker send nothing.
                            if (!PhoneAndroidService.instance().speakerphoneSwitched) {
                                PhoneAndroidService.instance().speakerphoneSwitched = true;
                                PhoneAndroidService.instance().forms_event_keypress(146);
                                forms_queue_wait();
                            }
                        } else {    // don't use speakerphone => use headset or handset (earpiece)
                            // Only an offhook call that is currently on the speaker is rerouted.
                            // On hook, or with the speaker not switched, only speakerphoneEnabled
                            // changes.
                            if (PhoneAndroidService.instance().hookstateOffhook && PhoneAndroidService.instance().speakerphoneSwitched) {
                                PhoneAndroidService.instance().speakerphoneSwitched = false;
                                // On API 11 and later the handset is chosen whenever no headset is
                                // present; below 11 only headsetEnabled decides.
                                if ((Integer.parseInt(Build.VERSION.SDK) >= 11 && !PhoneAndroidService.instance().headsetPresent) || !PhoneAndroidService.instance().headsetEnabled) {    // use handset
                                    PhoneAndroidService.instance().forms_event_keypress(147);
                                    forms_queue_wait();
                                } else {    // use headset
                                    // The plugged event is sent even when no route key follows,
                                    // for example when the headset was already switched.
                                    PhoneAndroidService.instance().forms_event_headset_plugged(true);
                                    if (PhoneAndroidService.instance().hookstateOffhook && !PhoneAndroidService.instance().headsetSwitched) {
                                        PhoneAndroidService.instance().headsetSwitched = true;
                                        PhoneAndroidService.instance().forms_event_keypress(149);
                                        forms_queue_wait();
                                    }
                                }
                            }
                        }
                    }
                });
            }
        }
    };

    /**
     * Headset button. It mirrors the speaker button and keeps speakerphoneSwitched and
     * headsetSwitched from both being true after a switch.
     */
    private View.OnClickListener phone_headset_click_listener = new View.OnClickListener() {
        public void onClick(View v) {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            if (PhoneAndroidService.isReady()) {
                forms_queue_dispatch(new FormsQueueElement(null, v) {
                    public void run() {
                        // While the speaker is the active route, the press always selects the
                        // headset; otherwise it toggles headsetEnabled.
                        PhoneAndroidService.instance().headsetEnabled = PhoneAndroidService.instance().speakerphoneSwitched || !PhoneAndroidService.instance().headsetEnabled;

                        if (PhoneAndroidService.instance().headsetEnabled) {   // use headset
                            PhoneAndroidService.instance().forms_event_headset_plugged(true);
                            if (PhoneAndroidService.instance().hookstateOffhook && !PhoneAndroidService.instance().headsetSwitched) {
                                PhoneAndroidService.instance().headsetSwitched = true;
                                PhoneAndroidService.instance().speakerphoneSwitched = false;
                                PhoneAndroidService.instance().forms_event_keypress(149);
                                forms_queue_wait();
                            }
                        } else {    // don't use headset => use speakerphone or handset (earpiece)
                            // A route key is sent only if the headset was actually carrying audio.
                            // The target is the speaker if it is enabled, else key 147.
                            if (PhoneAndroidService.instance().headsetSwitched) {
                                PhoneAndroidService.instance().headsetSwitched = false;
                                if (PhoneAndroidService.instance().speakerphoneEnabled) {
                                    PhoneAndroidService.instance().speakerphoneSwitched = true;
                                    PhoneAndroidService.instance().forms_event_keypress(146);
                                } else {
                                    PhoneAndroidService.instance().forms_event_keypress(147);
                                }
                                forms_queue_wait();
                            }
                            // The unplugged event is sent on every disable, after any route change
                            // above.
                            PhoneAndroidService.instance().forms_event_headset_plugged(false);
                        }
                    }
                });
            }
        }
    };

    private View.OnClickListener phone_message_click_listener = new View.OnClickListener() {
        public void onClick(View v) {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            if (PhoneAndroidService.isReady()) {
                forms_queue_dispatch(new FormsQueueElement(null, v) {
                    public void run() { 
                        do_new_message();
                    }
                });
            }
        }
    };

    private View.OnClickListener call_accept_click_listener = new View.OnClickListener() {
        public void onClick(View v) {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            if (PhoneAndroidService.isReady()) {
                forms_queue_dispatch(new FormsQueueElement(null, v) {
                    public void run() {
                        // Already offhook: only action 1 is sent. From on hook, the flag is set
                        // first, then action 1, then the headset route if it is enabled. Key 147
                        // is not sent on this path.
                        if (PhoneAndroidService.instance().hookstateOffhook) {
                            do_call_action_view(v, 1);
                        } else {
                            PhoneAndroidService.instance().hookstateOffhook = true;
                            trc("call_accept_click_listener: OFFHOOK");
                            do_call_action_view(v, 1);
                            if (PhoneAndroidService.instance().headsetEnabled && !PhoneAndroidService.instance().headsetSwitched) {
                                PhoneAndroidService.instance().headsetSwitched = true;
                                PhoneAndroidService.instance().forms_event_keypress(149);
                                forms_queue_wait();
                            }
                            update_phone_screen();
                        }
                    }
                });
            }
        }
    };

    private View.OnClickListener call_retrieve_click_listener = new View.OnClickListener() {
        public void onClick(View v) {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            forms_queue_dispatch(new FormsQueueElement(null, v) {
                public void run() { 
                    do_call_action_view(v, 6);
                }
            });
        }
    };

    private View.OnClickListener call_hold_click_listener = new View.OnClickListener() {
        public void onClick(View v) {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            forms_queue_dispatch(new FormsQueueElement(null, v) {
                public void run() { 
                    do_call_action_view(v, 5);
                    // After action 5, dtmfActive is set and the screen is refreshed.
                    PhoneAndroidService.instance().dtmfActive = true;
                    update_phone_screen();
                }
            });
        }
    };

    private View.OnClickListener call_forward_click_listener = new View.OnClickListener() {
        public void onClick(View v) {
            // Uses the same action code 7 as the transfer button and the locked forward handle.
            forms_queue_dispatch(new FormsQueueElement(null, v) {
                public void run() { 
                    do_call_action_view(v, 7);
                }
            });
        }
    };

    private View.OnClickListener call_mute_click_listener = new View.OnClickListener() {
        public void onClick(View v) {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            forms_queue_dispatch(new FormsQueueElement(null, v) {
                public void run() { 
                    do_call_action_view(v, 2);
                }
            });
        }
    };

    private View.OnClickListener call_transfer_click_listener = new View.OnClickListener() {
        public void onClick(View v) {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            forms_queue_dispatch(new FormsQueueElement(null, v) {
                public void run() { 
                    do_call_action_view(v, 7);
                }
            });
        }
    };

    private View.OnClickListener call_conference_click_listener = new View.OnClickListener() {
        public void onClick(View v) {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            forms_queue_dispatch(new FormsQueueElement(null, v) {
                public void run() { 
                    do_call_action_view(v, 8);
                }
            });
        }
    };

    private View.OnClickListener call_recall_click_listener = new View.OnClickListener() {
        public void onClick(View v) {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            forms_queue_dispatch(new FormsQueueElement(null, v) {
                public void run() { 
                    do_call_action_view(v, 10);
                }
            });
        }
    };

    private View.OnClickListener call_park_click_listener = new View.OnClickListener() {
        public void onClick(View v) {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            forms_queue_dispatch(new FormsQueueElement(null, v) {
                public void run() { 
                    do_call_action_view(v, 9);
                }
            });
        }
    };

    private View.OnClickListener call_hangup_click_listener = new View.OnClickListener() {
        public void onClick(View v) {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            forms_queue_dispatch(new FormsQueueElement(null, v) {
                public void run() { 
                    do_call_action_view(v, 4);
                }
            });
        }
    };

    private SlidingTab.OnTriggerListener locked_accept_reject_listener = new SlidingTab.OnTriggerListener() {
        public void onGrabbedStateChange(View v, int grabbedState) {
        }
        // Handle 1 repeats call_accept_click_listener; handle 2 sends action 4, the same as
        // hangup.
        public void onTrigger(View v, int whichHandle) {
            switch (whichHandle) {
            case 1:
                if (PhoneAndroidService.isReady()) {
                    forms_queue_dispatch(new FormsQueueElement(null, v) {
                        public void run() {
                            if (PhoneAndroidService.instance().hookstateOffhook) {
                                do_call_action_view(v, 1);
                            } else {
                                PhoneAndroidService.instance().hookstateOffhook = true;
                                trc("locked_accept_reject_listener: ACCEPT");
                                do_call_action_view(v, 1);
                                if (PhoneAndroidService.instance().headsetEnabled && !PhoneAndroidService.instance().headsetSwitched) {
                                    PhoneAndroidService.instance().headsetSwitched = true;
                                    PhoneAndroidService.instance().forms_event_keypress(149);
                                    forms_queue_wait();
                                }
                                update_phone_screen();
                            }
                        }
                    });
                }
                break;
            case 2:
                forms_queue_dispatch(new FormsQueueElement(null, v) {
                    public void run() {
                        do_call_action_view(v, 4);
                    }
                });
                break;
            }
        }
    };

    private SlidingTab.OnTriggerListener locked_forward_ignore_listener = new SlidingTab.OnTriggerListener() {
        public void onGrabbedStateChange(View v, int grabbedState) {
        }
        public void onTrigger(View v, int whichHandle) {
            switch (whichHandle) {
            case 1:
                forms_queue_dispatch(new FormsQueueElement(null, v) {
                    public void run() {
                        do_call_action_view(v, 7);
                    }
                });
                break;
            case 2:
                forms_queue_dispatch(new FormsQueueElement(null, v) {
                    public void run() {
                        // Handle 2 sends action 3.
                        do_call_action_view(v, 3);
                    }
                });
                break;
            }
        }
    };

    private SlidingTab.OnTriggerListener locked_hookoff_reject_listener = new SlidingTab.OnTriggerListener() {
        public void onGrabbedStateChange(View v, int grabbedState) {
        }
        public void onTrigger(View v, int whichHandle) {
            switch (whichHandle) {
            case 1:
                if (PhoneAndroidService.isReady()) {
                    forms_queue_dispatch(new FormsQueueElement(null, v) {
                        public void run() {
                            // Does nothing if already offhook, so a repeated trigger sends no
                            // second 147.
                            if (!PhoneAndroidService.instance().hookstateOffhook) {
                                PhoneAndroidService.instance().hookstateOffhook = true;
                                trc("locked_hookoff_reject_listener: OFFHOOK");
                                PhoneAndroidService.instance().forms_event_keypress(147);
                                // Both keys are sent before a single forms_queue_wait.
                                if (PhoneAndroidService.instance().headsetEnabled && !PhoneAndroidService.instance().headsetSwitched) {
                                    PhoneAndroidService.instance().headsetSwitched = true;
                                    PhoneAndroidService.instance().forms_event_keypress(149);
                                }
                                forms_queue_wait();
                                update_phone_screen();
                            }
                        }
                    });
                }
                break;
            case 2:
                // The message index is resolved on the UI thread, and the screen object is fetched
                // before dispatch. A negative position, whether from indexOf or from the mapping,
                // drops the action. A tag that is not a MessageData throws at the cast.
                int index = message_data_list.indexOf((MessageData)v.getTag());
                index = phone_message_to_screen_pos(index);
                if (index >= 0) {
                    forms_queue_dispatch(new FormsQueueElement(get_forms_screen(2, index), v) {
                        public void run() {
                            ((FormsScreen) forms_object).event_screen_exit_leaf(1);
                        }
                    });
                }
                break;
            }
        }
    };

    private View.OnClickListener message_hookoff_click_listener = new View.OnClickListener() {
        public void onClick(View v) {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            if (PhoneAndroidService.isReady()) {
                forms_queue_dispatch(new FormsQueueElement(null, v) {
                    public void run() {
                        if (!PhoneAndroidService.instance().hookstateOffhook) {
                            PhoneAndroidService.instance().hookstateOffhook = true;
                            trc("message_hookoff_click_listener: OFFHOOK");
                            PhoneAndroidService.instance().forms_event_keypress(147);
                            if (PhoneAndroidService.instance().headsetEnabled && !PhoneAndroidService.instance().headsetSwitched) {
                                PhoneAndroidService.instance().headsetSwitched = true;
                                PhoneAndroidService.instance().forms_event_keypress(149);
                            }
                            forms_queue_wait();
                            update_phone_screen();
                        }
                    }
                });
            }
        }
    };

    private View.OnClickListener message_reject_click_listener = new View.OnClickListener() {
        public void onClick(View v) {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            int index = message_data_list.indexOf((MessageData)v.getTag());
            index = phone_message_to_screen_pos(index);
            if (index >= 0) {
                forms_queue_dispatch(new FormsQueueElement(get_forms_screen(2, index), v) {
                    public void run() {
                        ((FormsScreen) forms_object).event_screen_exit_leaf(1);
                    }
                });
            }
        }
    };

    /**
     * Current list filter; the third argument when looking up list entry controls under id 3, 0.
     */
    private int listFilter;

    private View.OnClickListener list_filter_click_listener = new View.OnClickListener() {
        public void onClick(View v) {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            if (PhoneAndroidService.isReady()) {
                forms_queue_dispatch(new FormsQueueElement(null, v) {
                    public void run() {
                        switch_list_filter(list_filter_index(v.getId()), false);
                    }
                });
            }
        }
    };

    /**
     * Back and discard both fetch screen 3, 1 at click time. Back calls do_list_back(0, false);
     * discard calls do_list_back(1, true).
     */
    private View.OnClickListener listentry_back_click_listener = new View.OnClickListener() {
        public void onClick(View v) {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            forms_queue_dispatch(new FormsQueueElement(get_forms_screen(3, 1), v) {
                public void run() {
                    do_list_back(0, false); 
                }
            });
        }
    };

    private View.OnClickListener listentry_discard_click_listener = new View.OnClickListener() {
        public void onClick(View v) {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            forms_queue_dispatch(new FormsQueueElement(get_forms_screen(3, 1), v) {
                public void run() {
                    do_list_back(1, true);
                }
            });
        }
    };

    private View.OnClickListener listentry_direction_click_listener = new View.OnClickListener() {
        public void onClick(View v) {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            if (PhoneAndroidService.isReady()) {
                // The control is found from the entry's position under the current listFilter. An
                // entry missing from listentry_data_list, or with no control, produces no queued
                // work.
                int index = listentry_data_list.indexOf((ListEntryData)v.getTag());
                if (index >= 0) {
                    FormsButton forms_button = (FormsButton) get_forms_control(3, 0, listFilter, index);
                    if (forms_button != null) {
                        forms_queue_dispatch(new FormsQueueElement(forms_button, v) {
                            public void run() {
                                FormsButton f = (FormsButton) forms_object;
                                // Inverts the button's visited state.
                                f.event_set_visited(!f.visited);
                                // The position is looked up again inside run because the list may
                                // have changed since the click. If the entry is gone, the returned
                                // -1 skips update_listentry.
                                int index = listentry_data_list.indexOf((ListEntryData)v.getTag());
                                if (index >= 0) {
                                    update_listentry(index, f);
                                }
                            }
                        });
                    }
                }
            }
        }
    };

    private View.OnClickListener listentry_details_click_listener = new View.OnClickListener() {
        public void onClick(View v) {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            if (PhoneAndroidService.isReady()) {
                int index = listentry_data_list.indexOf((ListEntryData)v.getTag());
                if (index >= 0) {
                    FormsButton forms_button = (FormsButton) get_forms_control(3, 0, listFilter, index);
                    if (forms_button != null) {
                        forms_queue_dispatch(new FormsQueueElement(forms_button, v) {
                            public void run() {
                                ((FormsButton) forms_object).event_button_press(false);
                                // Waits on the forms queue after the press, as the hookoff variant
                                // does.
                                forms_queue_wait();
                            }
                        });
                    }
                }
            }
        }
    };

    private View.OnClickListener listentry_hookoff_click_listener = new View.OnClickListener() {
        public void onClick(View v) {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            if (PhoneAndroidService.isReady()) {
                int index = listentry_data_list.indexOf((ListEntryData)v.getTag());
                if (index >= 0) {
                    FormsButton forms_button = (FormsButton) get_forms_control(3, 0, listFilter, index);
                    if (forms_button != null) {
                        forms_queue_dispatch(new FormsQueueElement(forms_button, v) {
                            public void run() {
                                ((FormsButton) forms_object).event_button_press(true);
                                forms_queue_wait();
                            }
                        });
                    }
                }
            }
        }
    };

    private View.OnClickListener fav_list_menu_click_listener = new View.OnClickListener() {
        public void onClick(View v) {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            forms_queue_dispatch(new FormsQueueElement(null, v) {
                public void run() {
                    // Readiness is checked when the element runs, not at click time, so the
                    // element is queued even when the service is not ready.
                    if (PhoneAndroidService.isReady()) {
                        PhoneAndroidService.instance().forms_event_fav_list_menu();
                        forms_queue_wait();
                    }
                }
            });
        }
    };

}
