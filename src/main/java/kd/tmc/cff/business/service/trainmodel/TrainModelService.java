/*
 * The client of the forecasting ("small model") service: submits a series as a task, asks for the
 * task's status and fetches its result. Each call returns null when the service answers with an
 * empty body, and throws when the service cannot be reached.
 */
package kd.tmc.cff.business.service.trainmodel;

import kd.tmc.cff.business.dto.predict.PredictRequestDTO;
import kd.tmc.cff.business.dto.predict.PredictResponseDTO;
import kd.tmc.cff.business.dto.predict.PredictResultRequestDTO;
import kd.tmc.cff.business.dto.predict.PredictResultResponseDTO;
import kd.tmc.cff.business.dto.predict.PredictStatusQueryDTO;

public interface TrainModelService {

    PredictResponseDTO submitPrediction(PredictRequestDTO requestDTO);

    /** A query without a task id only checks that the service answers. */
    PredictResponseDTO queryPredictionStatus(PredictStatusQueryDTO queryDTO);

    PredictResultResponseDTO queryPredictResult(PredictResultRequestDTO requestDTO);
}
