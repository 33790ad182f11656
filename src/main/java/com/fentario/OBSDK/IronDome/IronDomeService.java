package com.fentario.OBSDK.IronDome;

import com.fentario.OBSDK.Entities.OBRecommendation;
import com.fentario.OBSDK.FetchRecommendations.RecommendationsListener;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Holds recommendation requests in arrival order and runs only one at a time.
 */
public class IronDomeService {

    Queue<IronDomeGetRecommendationsAsyncTask> requestsQueue;
    static IronDomeService sharedInstance;

    private IronDomeService() {
        requestsQueue = new LinkedBlockingQueue<IronDomeGetRecommendationsAsyncTask>();
    }

    public static IronDomeService getInstance() {
        if (sharedInstance == null)
            sharedInstance = new IronDomeService();

        return sharedInstance;
    }

    public synchronized void getRecommendations(RecommendationsListener handler, String articleUrl, String widgetId, int idx) {
        IronDomeGetRecommendationsAsyncTask task = new IronDomeGetRecommendationsAsyncTask();
        task.articleUrl = articleUrl;
        task.listener = handler;
        task.widgetId = widgetId;
        task.idx = idx;
        task.asyncTaskHandler = this;

        requestsQueue.add(task);
        // Only the head of the queue runs; the rest are started by handleFinishedTask. Both
        // methods hold the service's lock, so a task that finishes meanwhile on its worker thread
        // cannot start the same queued task.
        if (requestsQueue.size() == 1) {
            task.execute();
        }
    }

    public synchronized void handleFinishedTask(IronDomeGetRecommendationsAsyncTask task) {
        // Only the head ever runs, so the head is always the task that has just finished.
        requestsQueue.remove();
        if (!requestsQueue.isEmpty()) {
            // Every task is started exactly once, at the moment it becomes the head.
            requestsQueue.element().execute();
        }
    }

    public void activateIronDomeService(OBRecommendation document) {
        //TODO: Implement
    }

}
